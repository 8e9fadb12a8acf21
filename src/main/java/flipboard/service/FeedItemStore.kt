/*
 * buildItemMap keys items by section and id and drops items without an id; when two items share a
 * key, the last one wins. ItemCache keeps such entries in a bounded map.
 */
package flipboard.service

import flipboard.model.FeedItem

/** Feed items kept by id beyond the lists that show them, under the key of the section they came from. */
object FeedItemStore {
    /** [items] by "storeKey/id", with the items of their groups when [withGroupItems]. */
    fun buildItemMap(items: List<FeedItem>, withGroupItems: Boolean, storeKey: String): Map<String, FeedItem> =
        items.flatMap { if (withGroupItems) listOf(it) + it.items.orEmpty() else listOf(it) }
            .filter { it.id != null }
            .associateBy { "$storeKey/${it.id}" }

    /** The most recently seen items, at most [MAX_ITEMS]. */
    class ItemCache {
        /**
         * True orders entries by access, so the eldest is the least recently used, and each put
         * beyond MAX_ITEMS drops one of them.
         */
        private val items = object : LinkedHashMap<String, FeedItem>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FeedItem>?) = size > MAX_ITEMS
        }

        @Synchronized
        fun storeItems(map: Map<String, FeedItem>) {
            items.putAll(map)
        }
    }

    private const val MAX_ITEMS = 200
}
