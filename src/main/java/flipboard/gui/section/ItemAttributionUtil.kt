/*
 * Gives the item's source domain as its attribution, or null when it has none or when it equals
 * the section's title.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

object ItemAttributionUtil {
    /** Where the item comes from, as a card writes it before the excerpt: its source, unless the section is that source. */
    fun getAttributionText(section: Section, item: FeedItem): String? =
        item.sourceDomain?.takeIf { it != section.title }
}
