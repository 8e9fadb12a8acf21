/*
 * Wraps a feed Image as an ImageSource. It reads the largest URL, original size, dominant colors,
 * focus point and still flag once, at construction, and returns those stored values afterwards.
 */
package app.ads

import android.graphics.PointF
import flipboard.model.Image

class FeedImageAsset(private val image: Image): ImageSource() {
    private val largestUrl: String = image.getLargestAvailableUrl()
    private val originalWidth: Int = image.original_width
    private val originalHeight: Int = image.original_height
    private val dominantColors: IntArray = image.getDominantColors()
    private val focus: PointF = image.getFocus()
    private val isStill: Boolean = image.isStill()

    /**
     * Unlike the other getters, this asks the wrapped image on every call, because the best fit
     * depends on the requested width and height.
     */
    override fun getUrlForSize(width: Int, height: Int): String? = image.getBestFitUrl(width, height)

    override fun getDominantColors(): IntArray = dominantColors

    override fun getFocusPoint(): PointF = focus

    override fun getLargestUrl(): String? = largestUrl

    override fun getOriginalHeight(): Int = originalHeight

    override fun getOriginalWidth(): Int = originalWidth

    override fun isStill(): Boolean = isStill
}
