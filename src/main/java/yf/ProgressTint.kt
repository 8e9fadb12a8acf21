/*
 * Tints progress drawables with the theme's accent colour.
 */
package yf

import android.content.Context
import android.graphics.drawable.Drawable
import bg.TintHelper

/**
 * Passes android.R.attr.colorAccent to TintHelper.tint.
 */
object ProgressTint {
    /** A progress indicator takes the theme's accent colour. */
    @JvmStatic
    fun tint(context: Context, drawable: Drawable) = TintHelper.tint(context, drawable, android.R.attr.colorAccent)
}
