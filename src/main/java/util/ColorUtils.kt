/*
 * Colour helpers for Java and Kotlin callers. They resolve colour resources, build SRC_IN filters
 * that repaint a drawable's visible pixels in one colour, scale RGB channels and tint drawables.
 * The resource-based overloads resolve through getColor first and then hand the plain colour to
 * the simpler forms, so every path ends in one ARGB int.
 */
package util

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * In adjustColor each channel is clamped after scaling. For example, red 200 at factor 0.8 becomes
 * 160, and at 1.5 becomes 300, which is clamped to 255.
 */
object ColorUtils {

    /**
     * ContextCompat resolves the resource against the context's theme where the API level supports
     * themed colours.
     */
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** A filter that paints a drawable in [color]. */
    @JvmStatic
    fun colorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    /** A filter that paints a drawable in the colour resource [colorRes]. */
    @JvmStatic
    fun colorFilter(context: Context, colorRes: Int): ColorFilter = colorFilter(getColor(context, colorRes))

    /** [color] with its red, green and blue scaled by [factor] (below 1 darkens), alpha kept. */
    @JvmStatic
    fun adjustColor(color: Int, factor: Float): Int = Color.argb(
        Color.alpha(color),
        (Color.red(color) * factor).toInt().coerceIn(0, 255),
        (Color.green(color) * factor).toInt().coerceIn(0, 255),
        (Color.blue(color) * factor).toInt().coerceIn(0, 255)
    )

    /** A copy of [drawable] tinted with [color]. */
    @JvmStatic
    fun tintDrawable(drawable: Drawable, color: Int): Drawable =
        DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTint(it, color) }

    /** [drawable] tinted with [color], or as it is when the colour is 0 (no tint). */
    @JvmStatic
    fun applyTint(drawable: Drawable, color: Int): Drawable = if (color == 0) drawable else tintDrawable(drawable, color)
}
