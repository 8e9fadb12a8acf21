/*
 * Holds an image as received, in mutable fields, and answers what views need from it: which URL to
 * load, its aspect ratio, its dominant colours and its focus point. The best-fit choice is passed
 * on through toValidImage.
 */
package flipboard.model

import android.graphics.PointF

/**
 * An image as the server sends it: the URLs of its sizes, the original size and hints (such as
 * "nocrop" or "animated"), its dominant colours and its focus point.
 */
class Image(url: String? = null) {
    var smallURL: String? = null
    var mediumURL: String? = null
    /**
     * A URL passed to the constructor becomes the large size, and the other sizes start null.
     */
    var largeURL: String? = url
    var xlargeURL: String? = null
    var original_width = 0
    var original_height = 0
    var original_hints: String? = null
    var dominant_colors: IntArray? = null
    var focus_x: Float? = null
    var focus_y: Float? = null

    /** The best URL the image has: the largest size first. */
    val image: String? get() = xlargeURL ?: largeURL ?: mediumURL ?: smallURL

    /**
     * Uses the reverse order of image, so the smallest size comes first.
     */
    val smallestAvailableUrl: String? get() = smallURL ?: mediumURL ?: largeURL ?: xlargeURL

    /** Empty when the image has no URL. */
    fun getLargestAvailableUrl(): String = image ?: ""

    /** The smallest size that still covers [width] x [height]; the largest one otherwise. */
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float = 160f, ydpi: Float = 160f): String? =
        toValidImage()?.getBestFitUrl(width, height, xdpi, ydpi)

    /**
     * Returns an empty array, never null, when no colours are set.
     */
    fun getDominantColors(): IntArray = dominant_colors ?: IntArray(0)

    /** The point to keep in view when cropping, as fractions of the size; the middle by default. */
    fun getFocus(): PointF = PointF(focus_x ?: 0.5f, focus_y ?: 0.5f)

    /**
     * True when there are no hints or the hints lack "animated".
     */
    fun isStill(): Boolean = original_hints?.contains("animated") != true

    internal fun hasFocus() = focus_x != null && focus_y != null

    /** The server lets the user save this image. */
    var canSaveImage = false

    /**
     * A zero height gives 1 instead of dividing by zero; 1600 by 900 gives about 1.78.
     */
    fun aspectRatio(): Float = if (original_height == 0) 1f else original_width.toFloat() / original_height
}
