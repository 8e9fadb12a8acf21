/*
 * Checks whether a scaled image overshoots a target by no more than twice the scaled safe zone on
 * each axis. For example, safe zone 10 at scale 2 allows 40 pixels of overshoot.
 */
package app.ads.omid

object ImageFit {
  @JvmStatic
  fun fitsTarget(imageWidth: Int, imageHeight: Int, targetWidth: Int, targetHeight: Int, scale: Float, safeZone: Int): Boolean {
    val ratio = safeZone * scale * 2.0f
    return (imageWidth * scale - targetWidth <= ratio) && (imageHeight * scale - targetHeight <= ratio)
  }
}
