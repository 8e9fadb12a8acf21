/*
 * Writes one debug line per section refresh to a FlipLogger under the "sections" tag. It gives the
 * source, the carousel flag and the item count, and keeps no other state.
 */
package flipboard.service

import app.ads.FlipLogger

/** Logs how each refresh of a section went. */
object SectionReporter {
    /**
     * Created once, when the object is first used.
     */
    private val log = FlipLogger.getOrCreate("sections")

    /** The refresh of [sectionId] (a feed of [source]) fetched [result]; [inHomeCarousel] when it is a page of the home carousel. */
    fun report(source: String?, sectionId: String, result: FetchResult, inHomeCarousel: Boolean) {
        log.d { "refreshed $sectionId ($source${if (inHomeCarousel) ", home carousel" else ""}): ${result.resultItems.size} items" }
    }
}
