/*
 * Makes placeholder avatars: a grey-blue circle with a white upper-case initial. The size given is
 * only the intrinsic size; the drawing fills whatever bounds the drawable receives.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Avatars for people who have no picture. */
object AvatarUtils {
    /** A round avatar of [size] pixels showing the first letter of [name]. */
    fun createDefaultAvatar(context: Context, name: String?, size: Int): Drawable = InitialDrawable(name?.trim()?.firstOrNull()?.uppercase() ?: "", size)

    /**
     * A name that is null, blank or empty gives an empty initial, so only the circle is drawn.
     */
    private class InitialDrawable(private val initial: String, private val size: Int) : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x60, 0x7D, 0x8B) }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val r = bounds
            // The radius is half the shorter side, so the circle fits bounds that are not square.
            // For 80×60 bounds the radius is 30.
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), minOf(r.width(), r.height()) / 2f, circle)
            text.textSize = r.height() / 2f
            // The ascent is negative and the descent positive, so subtracting their mean half
            // moves the baseline down to centre the glyph. For an ascent of −22 and a descent of
            // 6, the baseline sits 8 below the centre.
            canvas.drawText(initial, r.exactCenterX(), r.exactCenterY() - (text.descent() + text.ascent()) / 2, text)
        }

        override fun getIntrinsicWidth() = size
        override fun getIntrinsicHeight() = size
        // Alpha and colour filter apply to the circle paint only; the letter keeps its white
        // paint.
        override fun setAlpha(alpha: Int) { circle.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { circle.colorFilter = colorFilter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
