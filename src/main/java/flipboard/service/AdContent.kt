/*
 * Adds out-of-feed ad items to a section's items list.
 */
package flipboard.service

import flipboard.model.FeedItem

/** The content of out-of-feed ads placed in a section. */
object AdContent {
    /** [item], the content of an out-of-feed ad, is now on a page of [section]: one of the items the app put into its feed. */
    fun register(section: Section, item: FeedItem?) {
        // A null item, or one already present by equals, adds nothing.
        if (item != null && item !in section.mutableItems) section.mutableItems += item
    }
}
