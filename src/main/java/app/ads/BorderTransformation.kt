/*
 * A Picasso transformation that strokes a border inside the image's edges. Its key keeps images
 * with different borders apart in Picasso's cache.
 */
package app.ads

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.squareup.picasso.Transformation

/** Draws a border of [thickness] pixels in [color] inside the edges of a loaded image. */
class BorderTransformation(private val thickness: Int, private val color: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        if (thickness <= 0) return source
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        source.recycle()
        val paint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = thickness.toFloat()
            this.color = this@BorderTransformation.color
        }
        // A stroke is centred on its path, so insetting by half the thickness keeps the whole
        // border inside the image: a thickness of 4 draws the rectangle 2 pixels in.
        val inset = thickness / 2f
        Canvas(result).drawRect(inset, inset, result.width - inset, result.height - inset, paint)
        return result
    }

    override fun key(): String = "border($thickness,$color)"
}
