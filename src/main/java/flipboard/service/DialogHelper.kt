/*
 * Builds dialogs with the Material builder and hands them to the activity's createAndShowDialog to
 * be shown.
 */
package flipboard.service

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity

/** Dialogs the app shows from any screen. */
object DialogHelper {
    /** An error with [title] and [message]; with [finishOnDismiss] the screen closes with it. */
    fun showErrorDialog(activity: FlipboardActivity, title: String, message: String, finishOnDismiss: Boolean) {
        // The dismiss listener, not the OK button, finishes the activity, so any way of closing
        // the dialog ends the screen when asked.
        activity.createAndShowDialog(MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { if (finishOnDismiss) activity.finish() })
    }
}
