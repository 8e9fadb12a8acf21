/*
 * An immutable image whose URLs are chosen between. getBestFitUrl picks the smallest size that
 * covers a target and falls back to the largest URL, and create builds an image from at most two
 * URLs.
 */
package flipboard.model

import android.graphics.PointF

/** An image with its sizes' URLs, checked to have at least one of them. */
class ValidImage(
    val smallURL: String?,
    val mediumURL: String?,
    val largeURL: String?,
    val xlargeURL: String?,
    val originalWidth: Int = 0,
    val originalHeight: Int = 0,
    val hints: String? = null,
    private val dominantColors: IntArray = IntArray(0),
    private val focus: PointF? = null
) {
    /** Hints may say "nofullbleed"; a full page also wants a known size. */
    val isSuitableForFullPage: Boolean
        get() = originalWidth > 0 && originalHeight > 0 && hints?.contains("nofullbleed") != true

    fun aspectRatio(): Float = if (originalHeight == 0) 1f else originalWidth.toFloat() / originalHeight

    fun getLargestAvailableUrl(): String? = xlargeURL ?: largeURL ?: mediumURL ?: smallURL

    /**
     * The smallest size that covers [width] x [height] pixels. Sizes are taken as 240, 500, 640 and
     * 1024 pixels on the long side (at 160 dpi), so a dense screen asks for a larger one.
     */
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String? {
        // Pixels are scaled to 160 dpi, and dpi is floored at 1 so it never divides by zero. For
        // example, 300x200 at 320 dpi wants 150, so a non-null smallURL (240) wins, or mediumURL
        // otherwise.
        val wanted = maxOf(width * 160f / xdpi.coerceAtLeast(1f), height * 160f / ydpi.coerceAtLeast(1f))
        // Missing sizes are skipped. When no size is big enough, for example when 1200 pixels are
        // wanted, the largest URL is returned.
        return listOf(240 to smallURL, 500 to mediumURL, 640 to largeURL, 1024 to xlargeURL)
            .firstOrNull { (size, url) -> url != null && size >= wanted }?.second
            ?: getLargestAvailableUrl()
    }

    fun getDominantColors(): IntArray = dominantColors

    fun getFocus(): PointF? = focus

    fun isStill(): Boolean = hints?.contains("animated") != true

    /**
     * create puts url in the medium, large and xlarge slots, so create(null, "u") answers "u" for
     * any size.
     */
    companion object {
        /** Null when no URL is given. */
        fun create(smallURL: String? = null, url: String? = null): ValidImage? =
            if (smallURL == null && url == null) null else ValidImage(smallURL, url, url, url)
    }
}
