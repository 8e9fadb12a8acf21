/*
 * Turns views into bitmap pages for flipping and frees them: a Renderer holds the background
 * colour, render draws a view over it, and recyclePage releases the bitmap once the page is done.
 */
package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** Draws views into pages, on a background of one colour. */
object FlippingHelper {

    class Renderer(private val backgroundColor: Int) {
        /** The page of [view] as it is drawn now, or null while it has no size. */
        fun render(view: View?): FlippingPage? {
            if (view == null || view.width <= 0 || view.height <= 0) return null
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The colour goes down first, so transparent parts of the view show it and not an
            // empty page.
            canvas.drawColor(backgroundColor)
            view.draw(canvas)
            return FlippingPage(bitmap)
        }
    }

    @JvmStatic
    fun createRenderer(context: Context, backgroundColor: Int) = Renderer(backgroundColor)

    @JvmStatic
    fun recyclePage(page: FlippingPage) = page.bitmap.recycle()
}
