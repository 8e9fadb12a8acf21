/*
 * Shows the authors muted in the user's state on the server and lets the user unmute each one.
 * onCreate builds a padded vertical list inside a scroll view and fetches the state on the io
 * scheduler. showMutedAuthors keeps that state in userState and redraws the rows on the main
 * thread. unmute edits the same held state, puts it back with its revision, and redraws from the
 * state the server returns, so every change is one fetch-then-put cycle.
 */
package flipboard.activities

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.res.AppStrings
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import json.JsonUtils
import observers.ErrorHandler
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import util.AppBundleUtils
import util.EncodingUtils
import util.observeOnMain
import util.subscribeOnIo

/**
 * The authors the user muted, from the user's state on the server; unmuting one writes the state
 * back without it. The caller refreshes what it shows when this screen returns.
 */
class MuteActivity : FlipboardActivity() {

    private lateinit var list: LinearLayout
    /**
     * The last state fetched, or returned by a put; null until the first answer arrives, and
     * unmute does nothing while it is null.
     */
    private var userState: UserState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = AppBundleUtils.dpToPx(this, 16f)
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        setContentView(ScrollView(this).apply { addView(list) })
        FlipboardManager.instance.flapClient.api.getUserState(null)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { showMutedAuthors(it) }
            .doOnError { dialogHelper.showError(getString(AppStrings.action_failed)) }
            .subscribe(ErrorHandler())
    }

    private fun showMutedAuthors(state: UserState) {
        userState = state
        list.removeAllViews()
        // A missing state, data or list all count as no muted authors, which shows only the "none"
        // message.
        val authors = state.state?.data?.mutedAuthors.orEmpty()
        if (authors.isEmpty()) {
            list.addView(TextView(this).apply { setText(AppStrings.settings_muted_authors_none) })
        }
        for (author in authors) {
            list.addView(LinearLayout(this).apply {
                // The name takes the row's spare width (width 0, weight 1), so the button keeps
                // its own size; a missing display name falls back to the username.
                addView(TextView(this@MuteActivity).apply { text = author.authorDisplayName ?: author.authorUsername }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(Button(this@MuteActivity).apply {
                    setText(AppStrings.unmute_button)
                    setOnClickListener { unmute(author) }
                })
            })
        }
    }

    private fun unmute(author: UserState.MutedAuthor) {
        val state = userState ?: return
        val data = state.state?.data ?: return
        // Drops every entry with the tapped author's ID, including duplicates; this changes the
        // held data in place, before the put is answered.
        data.mutedAuthors = data.mutedAuthors.orEmpty().filter { it.authorID != author.authorID }
        // The whole data object goes as one form field: JSON passed through EncodingUtils.encode,
        // or an empty object when toJson gives null.
        val form = "data=" + EncodingUtils.encode(JsonUtils.toJson(data) ?: "{}")
        // The form bytes are deflated before sending, under the form-urlencoded media type.
        val body = EncodingUtils.deflate(form.toByteArray()).toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType())
        // The held state's revision goes with the put; a uid that isn't a number sends 0.
        FlipboardManager.instance.flapClient.api.putUserState(FlipboardManager.instance.user.uid.toLongOrNull() ?: 0L, state.revision, body)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { showMutedAuthors(it) }
            .doOnError { dialogHelper.showError(getString(AppStrings.action_failed)) }
            .subscribe(ErrorHandler())
    }

    override fun getScreenName(): String = "mute"
}
