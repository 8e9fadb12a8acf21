/*
 * Callback contract for reporting which index was selected.
 */
package flipboard.gui

interface OnIndexSelectedListener {
    fun onIndexSelected(index: Int)
}
