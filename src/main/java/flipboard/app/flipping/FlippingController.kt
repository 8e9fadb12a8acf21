/*
 * The life-cycle hooks an activity passes on to whatever flips its pages.
 */
package flipboard.app.flipping

/** Something that flips pages in an activity and follows the activity's life. */
interface FlippingController {
    fun pause()
    fun resume()
    fun destroy()
}
