/*
 * Switches the wrapped view between VISIBLE and GONE, so a hidden toolbar also gives up its layout
 * space.
 */
package ef

import android.view.View

/** The toolbar of a screen that hosts fragments: a fragment with a toolbar shows it, others hide it. */
class ToolbarState(private val toolbar: View) {
    fun show() {
        toolbar.visibility = View.VISIBLE
    }

    fun hide() {
        toolbar.visibility = View.GONE
    }
}
