/*
 * Spins without end from construction onward, since it never shows a progress value.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The app's indeterminate busy spinner. */
class FLBusyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {
    init {
        isIndeterminate = true
    }
}
