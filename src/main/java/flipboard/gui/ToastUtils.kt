/*
 * Shows short toasts. An instance keeps its last toast, so the next message, or cancel, closes it
 * at once instead of letting it stay up. The static calls keep no toast and can't cancel. Errors
 * and successes look the same as plain messages.
 */
package flipboard.gui

import android.content.Context
import android.widget.Toast

/** Shows the app's short messages as toasts; an instance cancels its previous toast before showing the next. */
class ToastUtils(private val context: Context) {
    private var toast: Toast? = null

    fun showMessage(message: CharSequence) {
        toast?.cancel()
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    fun showError(message: CharSequence) = showMessage(message)

    fun showSuccess(message: CharSequence) = showMessage(message)

    fun cancel() {
        toast?.cancel()
    }

    companion object {
        @JvmStatic
        fun show(context: Context, message: CharSequence) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showError(context: Context, message: CharSequence) = show(context, message)

        @JvmStatic
        fun showSuccess(context: Context, message: CharSequence) = show(context, message)
    }
}
