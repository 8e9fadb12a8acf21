/*
 * Lets code set text on any of the app's text views alike.
 */
package flipboard.gui

/** A view that shows a text, whichever text view it is. */
interface FLTextIntf {
    fun setText(text: CharSequence?)
}
