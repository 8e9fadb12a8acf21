/*
 * Shows a dialog offering to retry adding a board.
 */
package boards

import android.app.Activity
import app.res.R
import flipboard.gui.ActionDialog

object RetryDialog {
    /** Tells that [title] could not be added to a full home, and offers to [retry]. */
    fun show(activity: Activity, title: String?, retry: () -> Unit) {
        // A null title is formatted as an empty string. The primary button runs [retry]; the
        // secondary button is given no action here.
        ActionDialog.createFromText(activity, activity.getString(R.string.retry_add_board_title_format, title ?: ""), activity.getString(R.string.retry_add_board_message))
            .setPrimaryAction(R.string.try_again_button, retry)
            .setSecondaryAction(R.string.cancel_button)
            .show()
    }
}
