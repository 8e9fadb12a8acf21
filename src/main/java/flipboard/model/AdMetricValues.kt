/*
 * Holds an ad's event tracking URLs, one per event, and maps a video playback position to the URL
 * of that quartile.
 */
package flipboard.model

/** The URLs an ad reports its events to; a missing one is not reported. */
class AdMetricValues {
    var impression: String? = null
    var first_quartile: String? = null
    var midpoint: String? = null
    var third_quartile: String? = null
    var completed: String? = null
    var viewed: String? = null
    var display: String? = null
    var flip: String? = null
    var pause: String? = null
    var rewind: String? = null
    var tap_to_expand: String? = null
    var collapse: String? = null
    var follow: String? = null
    var unfollow: String? = null
    var ad_unsafe_position: String? = null

    /** The URL of a video's quartile: 0 the start, 1 to 3 the quarters, 4 the end. */
    fun getImpressionForPosition(position: Int): String? = when (position) {
        // Example: position 2 gives midpoint. A position below 0 or above 4 gives null, as does an
        // event the server left unset.
        0 -> impression
        1 -> first_quartile
        2 -> midpoint
        3 -> third_quartile
        4 -> completed
        else -> null
    }
}
