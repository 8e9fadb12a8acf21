/*
 * Fields are read-only and start null or 0; optOut holds the opted-out sections one level down,
 * inside feedSections.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSection

/** The user's favorite sections (home carousel) and opted-out sections, at a [version]. */
class FavoritesResponse : FlipboardBaseResponse() {
    val results: List<FeedSection>? = null
    val optOut: OptOut? = null
    val version = 0

    class OptOut {
        val feedSections: List<FeedSection>? = null
    }
}
