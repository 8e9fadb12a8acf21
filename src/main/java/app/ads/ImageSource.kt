/*
 * Sealed abstraction over an image's URLs, original size, dominant colors, focus point and
 * stillness; ValidImageSource implements it over a ValidImage.
 */
package app.ads

import android.graphics.PointF

sealed class ImageSource {

  abstract fun getUrlForSize(width: Int, height: Int): String?

  abstract fun getLargestUrl(): String?

  abstract fun getOriginalWidth(): Int

  abstract fun getOriginalHeight(): Int

  abstract fun getDominantColors(): IntArray

  abstract fun getFocusPoint(): PointF?

  abstract fun isStill(): Boolean
}
