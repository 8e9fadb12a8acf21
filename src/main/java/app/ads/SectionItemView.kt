/*
 * A Picasso Transformation that crops a bitmap around a focal point and scales the crop to an
 * exact frame size. The same frame and focus always give the same key, so Picasso can cache the
 * result.
 */
package app.ads

import android.graphics.Bitmap
import android.graphics.PointF
import com.squareup.picasso.Transformation
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Crops an image to the [width] x [height] frame around its [focus] (fractions of the image's
 * width and height), keeping the focus as near the frame's centre as the image allows.
 */
class SectionItemView(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // The larger of the two ratios makes the crop cover the whole frame. For a 1000x500 source
        // and a 200x200 frame, scale is max(0.2, 0.4) = 0.4, so the crop is 500x500.
        val scale = max(width.toFloat() / source.width, height.toFloat() / source.height)
        val cropWidth = (width / scale).roundToInt().coerceIn(1, source.width)
        val cropHeight = (height / scale).roundToInt().coerceIn(1, source.height)
        // The crop is centred on the focus, then pushed back inside the image. With focus.x 0.9 in
        // the example, left is 900 - 250 = 650, which is clamped to 1000 - 500 = 500.
        val left = (focus.x * source.width - cropWidth / 2f).roundToInt().coerceIn(0, source.width - cropWidth)
        val top = (focus.y * source.height - cropHeight / 2f).roundToInt().coerceIn(0, source.height - cropHeight)
        val cropped = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight)
        val result = Bitmap.createScaledBitmap(cropped, width, height, true)
        // The intermediate crop is recycled only when it is neither the result nor the source.
        // Bitmap.createBitmap can hand back the source itself when the crop is the whole image.
        if (cropped != result && cropped != source) cropped.recycle()
        // Picasso expects the source to be recycled whenever a different bitmap is returned.
        if (result != source) source.recycle()
        return result
    }

    /**
     * The frame size and focus make up the cache key, so one image cropped two ways is cached
     * twice.
     */
    override fun key(): String = "focus($width,$height,${focus.x},${focus.y})"
}
