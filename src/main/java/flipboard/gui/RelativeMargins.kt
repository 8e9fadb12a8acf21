/*
 * Sets all four margins at once; in a right-to-left layout, start is the right side.
 */
package flipboard.gui

import android.view.ViewGroup

/** Margins given at the start and end of the line, so they follow the layout direction. */
fun ViewGroup.MarginLayoutParams.setRelativeMargins(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
}
