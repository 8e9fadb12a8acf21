/*
 * Builds a dialog whose content is a row made in code: a 24dp-padded spinner, then the message
 * with the same gap on its left only. The resource constructor reads the text with Context.getText
 * and then runs the same setup.
 */
package dialogs

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog

/** A dialog with a spinner and the [message], shown while work goes on. */
class ProgressDialog(context: Context, message: CharSequence) : AppCompatDialog(context) {
    constructor(context: Context, messageRes: Int) : this(context, context.getText(messageRes))

    init {
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(TextView(context).apply { setText(message); setPadding(padding, 0, 0, 0) })
        })
    }
}
