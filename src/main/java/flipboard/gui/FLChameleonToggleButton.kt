/*
 * Clicks still reach the listeners but leave the checked state alone, because toggle is empty;
 * only setChecked changes it.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ToggleButton

/** An on/off button, such as a comment's up and down votes: a click leaves its state to its owner, which sets it. */
class FLChameleonToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ToggleButton(context, attrs) {
    override fun toggle() {}
}
