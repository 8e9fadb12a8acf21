package app.ads

import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.ItemFilters

/** The rules an item of a flipped section passes before it goes on a page ([filterFeedItems]). */
object FeedItemRules {
    /** The item is not already on the page before it ([group]), by id or by story. */
    fun matchesGroup(item: FeedItem, group: Group?): Boolean =
        group == null || group.items.none { it === item || it.id != null && it.id == item.id || it.hasSameSourceUrl(item) }

    /** The user neither hid the item nor muted its author. */
    fun isItemAllowed(item: FeedItem, group: Group?): Boolean =
        !FlipboardManager.instance.user.isItemHidden(item) && ItemFilters.isAllowed(item)

    /**
     * The item may stand next to the brand-safety [ad]: it is an ad itself, the ad came with no
     * brand-safety [keys] to keep, or the brand-safety service marked the item clean ("b:clean").
     */
    fun isBrandSafe(item: FeedItem, ad: Ad?, keys: BrandSafetyKeys?): Boolean =
        item.flintAd != null || keys == null || "b:clean" in item.brandSafetyTags
}

/** [filterFeedItems] of [items], in the form the flip view's pages call it. */
fun filterFeedItems(items: Sequence<FeedItem>, precedingGroups: List<Group>): Sequence<FeedItem> = items.filterFeedItems(precedingGroups)
