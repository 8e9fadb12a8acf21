/*
 * Builds a Material alert dialog whose only view is a spinner row filled from values stored before
 * showing. The setters only keep values that onCreateDialog reads, so they must be called before
 * the dialog is created; updateMessage is the only path that also reaches a live view. Showing
 * sets a flag that both dismiss overrides check, so dismissing a fragment that was never shown
 * does nothing. onPause dismisses the dialog unless dismissOnPause is off, and a cancel is passed
 * on to the listener.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A dialog with a spinner and a message, shown while work goes on; cancelling reports to the listener. */
class ProgressDialogFragment : DialogFragment() {
    private var messageRes = 0
    private var listener: DialogItemClickListener? = null

    fun setMessage(messageRes: Int) { this.messageRes = messageRes }

    fun setListener(listener: DialogItemClickListener?) { this.listener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val padding = (24 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            // A CharSequence set with setMessage wins over a resource id. With neither, no text
            // view is added and messageView stays null, so a later updateMessage only stores the
            // text.
            val text = message ?: if (messageRes != 0) getText(messageRes) else null
            if (text != null) addView(TextView(context).apply { this.text = text; setPadding(padding, 0, 0, 0) }.also { messageView = it })
        }
        return MaterialAlertDialogBuilder(context).setView(content).create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Runs after the framework's own cancel handling; a dismiss that is not a cancel never
        // reaches the listener.
        listener?.onCancel(this)
    }

    private var message: CharSequence? = null
    private var messageView: TextView? = null

    /** Whether the dialog goes away when its activity pauses. */
    var dismissOnPause = true

    fun setMessage(message: CharSequence?) { this.message = message }

    /** Changes the message, also while the dialog is shown. */
    fun updateMessage(message: CharSequence?) {
        this.message = message
        messageView?.text = message
    }

    override fun onPause() {
        super.onPause()
        // The state-loss variant lets a pause that comes after the state was saved still remove
        // the dialog without an exception.
        if (dismissOnPause) dismissAllowingStateLoss()
    }
    fun show(activity: androidx.fragment.app.FragmentActivity, tag: String) = show(activity.supportFragmentManager, tag)

    private var shown = false

    override fun show(manager: androidx.fragment.app.FragmentManager, tag: String?) {
        shown = true
        super.show(manager, tag)
    }

    /** A dialog that was never shown (its work ended before the delay to show it) has nothing to dismiss. */
    override fun dismiss() {
        if (shown) super.dismiss()
    }

    override fun dismissAllowingStateLoss() {
        if (shown) super.dismissAllowingStateLoss()
    }
}
