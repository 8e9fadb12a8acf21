/*
 * Resets a section's paging state: no trailing items and no next page key.
 */
package flipboard.io

import flipboard.service.Section

object SectionCleaner {
    /** Drops what was fetched of [section], so that its next fetch starts over. */
    fun clear(section: Section) {
        section.setTrailingItems(emptyList())
        section.nextPageKey = null
    }
}
