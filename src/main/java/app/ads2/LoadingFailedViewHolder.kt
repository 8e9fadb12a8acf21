/*
 * Drives a loading-failure panel. show() chooses the title and subtitle by the login state at the
 * moment of the call, fills them in, and then makes the panel visible. hide() collapses the panel.
 * The action button's click handler is attached once, at construction, and stays attached across
 * show and hide calls.
 */
package app.ads2

import android.view.View
import android.widget.TextView
import app.res.AppStrings
import app.res.IdRes
import flipboard.gui.ViewUtils
import flipboard.service.FlipboardManager

internal class LoadingFailedViewHolder(
    private val itemView: View,
    onActionClick: (View?) -> Unit,
) {
    /**
     * There are two string pairs, one for logged-in users and one for logged-out users, and show()
     * picks one pair each time it runs.
     */
    private val loggedOutTitle by ViewUtils.bindString(itemView, AppStrings.loading_failed_logged_out_title)
    private val loggedOutSubtitle by ViewUtils.bindString(itemView, AppStrings.loading_failed_logged_out_subtitle)
    private val loggedInTitle by ViewUtils.bindString(itemView, AppStrings.loading_failed_logged_in_title)
    private val loggedInSubtitle by ViewUtils.bindString(itemView, AppStrings.loading_failed_logged_in_subtitle)
    private val title: TextView = itemView.findViewById<View>(IdRes.loading_failed_title) as TextView
    private val subtitle: TextView = itemView.findViewById<View>(IdRes.loading_failed_subtitle) as TextView
    private val actionButton = itemView.findViewById<View>(IdRes.loading_failed_action_button)

    init {
        actionButton.setOnClickListener(onActionClick)
    }

    fun hide() {
        // GONE also frees the layout space, unlike INVISIBLE.
        itemView.visibility = View.GONE
    }

    fun show() {
        // The login state is read on every call, so calling show() again after a login change
        // gives the matching text.
        if (FlipboardManager.instance.isLoggedIn) {
            title.text = loggedInTitle
            subtitle.text = loggedInSubtitle
        } else {
            title.text = loggedOutTitle
            subtitle.text = loggedOutSubtitle
        }
        itemView.visibility = View.VISIBLE
    }
}
