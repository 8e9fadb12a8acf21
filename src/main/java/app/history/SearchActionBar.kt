/*
 * Action bar for the history screen that switches between a title mode, which shows the title,
 * search and clear buttons, and a search mode, which shows a text field with the keyboard.
 * setSearchMode swaps the views, and after that only the field's visibility records the mode;
 * exitSearchMode and the back button read it. Each edit goes through an RxBinding stream that
 * updates the field's icon at once and passes the query to searchTextChangedCallback after a 500
 * ms pause.
 */
package app.history

import com.jakewharton.rxbinding2.widget.RxTextView
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit
import app.res.AppIntegers
import app.res.ColorRes
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds
import util.AppBundleUtils
import app.ads.ViewContextUtils
import extensions.hideSoftKeyboard
import util.ObservableUtils

class SearchActionBar(context: Context) : FrameLayout(context) {
    var searchTextChangedCallback: ((query: String?) -> Unit)? = null
    var searchModeToggled: ((flag: Boolean) -> Unit)? = null
    var onClickBack: (() -> Unit)? = null
    private val backButton: View
    private val searchEditText: TextView
    val clearButton: View
    val titleView: TextView
    val searchButton: View
    private val searchIcon: Drawable?
    private var lastSearchTimeMillis: Long = -1
    /**
     * Invokes searchModeToggled before any view changes. Exiting resets the start to -1, so a
     * later exit without an entry leaves out time_spent.
     */
    private fun setSearchMode(flag: Boolean) {
        searchModeToggled?.invoke(flag)
        searchEditText.visibility = if (flag) VISIBLE else GONE
        searchButton.visibility = if (flag) GONE else VISIBLE
        clearButton.visibility = if (flag) GONE else VISIBLE
        titleView.visibility = if (flag) GONE else VISIBLE
        if (flag) { // about to enter search mode
            lastSearchTimeMillis = System.currentTimeMillis()
            val e = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            e[UsageEvent.CommonEventData.type] = UsageEvent.Filter.search_history
            e.submit()
            searchEditText.requestFocus()
            AppBundleUtils.showSoftKeyboard(context, searchEditText, 0)
        } else { // about to exit search mode
            val e = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            e[UsageEvent.CommonEventData.type] = UsageEvent.Filter.search_history
            if (lastSearchTimeMillis > -1) {
                e[UsageEvent.CommonEventData.time_spent] = System.currentTimeMillis() - lastSearchTimeMillis
            }
            e.submit()
            lastSearchTimeMillis = -1
        }
    }

    /**
     * Returns true only when the search field was showing and search mode was left. Clearing the
     * text also brings back the search icon at once and, after the debounce, sends an empty query
     * to searchTextChangedCallback.
     */
    fun exitSearchMode(): Boolean {
        if (searchEditText.visibility == VISIBLE) {
            setSearchMode(false)
            searchEditText.setText("")
            hideSoftKeyboard(this)
            return true
        }
        return false
    }

    init {
        LayoutInflater.from(getContext()).inflate(ResourceIds.view_history_action_bar, this)
        backButton = findViewById(IdRes.view_history_action_bar_back_button)
        searchEditText = findViewById(IdRes.view_history_action_bar_search_edit_text)
        clearButton = findViewById(IdRes.view_history_action_bar_clear_button)
        titleView = findViewById(IdRes.view_history_action_bar_title_view)
        searchButton = findViewById(IdRes.view_history_action_bar_search_button)
        searchIcon = ViewContextUtils.getDrawable(context, AppIntegers.ic_search)
        setBackgroundColor(ObservableUtils.resolveColor(context, ColorRes.action_bar_background))
        elevation = context.resources.getDimension(DimenRes.action_bar_elevation)
        searchButton.setOnClickListener { setSearchMode(true) }
        // Back first leaves search mode and reaches onClickBack only when the bar is already in
        // title mode.
        backButton.setOnClickListener { if (!exitSearchMode()) onClickBack?.invoke() }
        // The search icon is toggled on every change; the callback only gets the text once typing pauses
        val textChanges = RxTextView.textChanges(searchEditText).doOnNext {
            if (it.isNullOrEmpty()) {
                // compoundDrawables is left, top, right, bottom; only the left slot changes, so
                // the search icon shows while the field is empty and goes away once it has text.
                val drawables = searchEditText.compoundDrawables
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(searchIcon, drawables[1], drawables[2], drawables[3])
            } else {
                val drawables = searchEditText.compoundDrawables
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(null, drawables[1], drawables[2], drawables[3])
            }
        }.debounce(500, TimeUnit.MILLISECONDS)
        // By default, debounce emits on RxJava's computation scheduler, so the callback is invoked
        // through observeOnMain rather than straight from the stream.
        ObservableUtils.observeOnMain(textChanges)
            .doOnNext { text: CharSequence? ->
                searchTextChangedCallback?.invoke(
                    text?.toString()
                )
            }
            .subscribe()
        // The search key only hides the keyboard and consumes the action, because the query
        // already reaches the callback through the text stream; other actions return false so
        // default handling applies.
        searchEditText.setOnEditorActionListener { view: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSoftKeyboard(view)
                true
            } else {
                false
            }
        }
    }
}
