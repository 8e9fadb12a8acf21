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
            if (messageRes != 0) addView(TextView(context).apply { setText(messageRes); setPadding(padding, 0, 0, 0) })
        }
        return MaterialAlertDialogBuilder(context).setView(content).create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
    }

    fun show(activity: androidx.fragment.app.FragmentActivity, tag: String) = show(activity.supportFragmentManager, tag)
}
