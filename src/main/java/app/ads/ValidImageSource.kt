/*
 * ImageSource backed by a ValidImage. The largest URL, original size, dominant colors, focus point
 * and still flag are read once at construction and returned as stored. A URL for a given size is
 * computed again on each call.
 */
package app.ads

import android.graphics.PointF
import flipboard.model.ValidImage
import util.AppBundleUtils

class ValidImageSource(private val image: ValidImage) : ImageSource() {

  private val largestUrl: String?
  private val originalWidth: Int
  private val originalHeight: Int
  private val dominantColors: IntArray
  private val focusPoint: PointF?
  private val still: Boolean

  init {
    largestUrl = image.getLargestAvailableUrl()
    originalWidth = image.originalWidth
    originalHeight = image.originalHeight
    dominantColors = image.getDominantColors()
    // Copies the image's focus into a new PointF, or leaves it null when the image has no focus.
    focusPoint = image.getFocus()?.let { PointF(it.x, it.y) }
    still = image.isStill()
  }

  /**
   * Passes the display's horizontal and vertical dpi along with the requested size; ValidImage
   * makes the final choice of URL.
   */
  override fun getUrlForSize(width: Int, height: Int): String? {
    val displayMetrics = AppBundleUtils.displayMetrics
    return image.getBestFitUrl(width, height, displayMetrics.xdpi, displayMetrics.ydpi)
  }

  override fun getLargestUrl(): String? = largestUrl

  override fun getOriginalWidth(): Int = originalWidth

  override fun getOriginalHeight(): Int = originalHeight

  /**
   * Returns the same array on every call, so a caller's changes to it show up in later calls.
   */
  override fun getDominantColors(): IntArray = dominantColors

  override fun getFocusPoint(): PointF? = focusPoint

  override fun isStill(): Boolean = still

}
