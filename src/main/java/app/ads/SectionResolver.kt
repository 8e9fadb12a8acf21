package app.ads

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Resolves a FeedItem's section reference to a Section instance.
 */
object SectionResolver {
    /**
     * Returns the Section for a feed item, or null if the item has no section.
     */
    fun toSection(feedItem: FeedItem): Section? {
        // Items without a section reference resolve to null instead of a placeholder section.
        val feedSection = feedItem.section ?: return null
        return FlipboardManager.instance.user.findSection(
            feedSection.remoteid,
            feedSection.feedType,
            feedSection.title,
            feedSection.service,
            feedSection.image,
            false,
        )
    }
}
