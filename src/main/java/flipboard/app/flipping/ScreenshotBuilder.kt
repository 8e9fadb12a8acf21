/*
 * Captures a view as an ARGB_8888 bitmap over a fixed background colour and frees that bitmap
 * again; builders come only from create.
 */
package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** A picture of a view, taken by [ScreenshotBuilder]. */
class BitmapHolder(val bitmap: Bitmap)

/** Draws views into bitmaps over a background colour. */
class ScreenshotBuilder private constructor(private val backgroundColor: Int) {

    /** The view as it shows now; null while it has no size. */
    fun captureView(view: View): BitmapHolder? {
        // A view not laid out yet has no size, and createBitmap throws on a zero width or height.
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        view.draw(canvas)
        return BitmapHolder(bitmap)
    }

    companion object {
        fun create(context: Context, backgroundColor: Int) = ScreenshotBuilder(backgroundColor)

        fun recycle(holder: BitmapHolder) {
            // Frees the bitmap's pixels; the holder must not be drawn after this.
            holder.bitmap.recycle()
        }
    }
}
