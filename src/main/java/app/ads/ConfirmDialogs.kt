/*
 * Builds a list dialog that reports a failed save and offers retry and cancel buttons.
 */
package app.ads

import androidx.fragment.app.DialogFragment
import app.res.AppStrings
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import flipboard.activities.FlipboardActivity
import util.StringFormatter

/** Dialogs that ask before an action runs again. */
object ConfirmDialogs {

    /** Tells that saving [title] failed and runs [onRetry] when the user asks to try again. */
    fun show(activity: FlipboardActivity, title: String?, onRetry: () -> Unit) {
        val dialog = ListDialogFragment()
        dialog.setTitle(AppStrings.errorTitle)
        // The title fills the placeholder of the save-failed message format.
        dialog.setMessage(StringFormatter.format(activity.getString(AppStrings.saveFailedRetryFormat), title))
        dialog.setPositiveButton(AppStrings.retryButton)
        dialog.setNegativeButton(AppStrings.cancel_button)
        // Only the positive button is handled here, so only retry runs onRetry.
        dialog.setListener(object : DialogItemClickListener() {
            override fun onPositiveClick(dialog: DialogFragment) {
                onRetry()
            }
        })
        // The dialog is shown under the tag "retry".
        dialog.show(activity, "retry")
    }
}
