/*
 * Builds a small section search UI in code. build() returns a padded column holding a search field
 * over a scrolling results column. The keyboard's search action calls search(), which queries the
 * search client on the io scheduler and, on the main thread, replaces the results column's
 * children with one tappable TextView per result. Each tap turns its result into a Section and
 * passes it to onSectionPicked. The results column is created once and reused, so each response
 * replaces the previous list.
 */
package app.search.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.res.AppStrings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import observers.ErrorHandler

/**
 * A search box over the server's sections, with the results below it; a tapped result goes to
 * [onSectionPicked]. With [focusSearch] the box takes the focus at once.
 */
class SectionPickerView(
    private val context: Context,
    private val attrs: AttributeSet?,
    private val focusSearch: Boolean,
    private val onSectionPicked: (Section) -> Unit
) {
    private val results = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun build(): View {
        // Converts 16dp to pixels. For example, density 2.0 gives 32 pixels.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val searchBox = EditText(context, attrs).apply {
            setHint(AppStrings.searchSourcesHint)
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Any editor action runs the search. Returning true consumes the action.
            setOnEditorActionListener { view, _, _ ->
                search(view.text.toString().trim())
                true
            }
        }
        if (focusSearch) searchBox.requestFocus()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(searchBox)
            // A height of 0 with weight 1 makes the scroll view take all the space left below the
            // search field.
            addView(ScrollView(context).apply { addView(results) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun search(query: String) {
        // A query that is blank after trimming sends no request and leaves the earlier results in
        // place.
        if (query.isEmpty()) return
        FlipboardManager.instance.searchClient.search(query, "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { categories ->
                results.removeAllViews()
                // Results of all categories are shown in server order as a single list, with no
                // headers.
                categories.flatMap { it.searchResultItems.orEmpty() }.forEach { item ->
                    val section = Section(item.remoteid?.toString(), item.feedType, item.title, null, item.imageURL, false)
                    results.addView(TextView(context).apply {
                        text = item.title
                        textSize = 16f
                        // This padding is raw pixels, unlike the outer padding, which is scaled by
                        // density.
                        setPadding(0, 24, 0, 24)
                        setOnClickListener { onSectionPicked(section) }
                    })
                }
            }
            .subscribe(ErrorHandler())
    }
}
