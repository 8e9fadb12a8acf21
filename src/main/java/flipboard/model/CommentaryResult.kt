/*
 * Holds the commentary the server returns for each item, with that item's counts, plus profile
 * metrics.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The commentary of the items asked for, one [Item] each, and the counts of a profile. */
class CommentaryResult : FlipboardBaseResponse() {
    var items: List<Item> = emptyList()
    var profileMetrics: List<Metric>? = null

    /** The commentary of one item (by [id]), with its counts. */
    class Item {
        @JvmField var id: String? = null
        @JvmField var item: FeedItem? = null
        /**
         * Starts as an empty mutable list, so entries can be added in place.
         */
        @JvmField var commentary: MutableList<Commentary> = ArrayList()
        /**
         * getCountForType reads these: "likes" gives likeCount, while "like" or "subscribers"
         * gives 0.
         */
        @JvmField var commentCount = 0
        @JvmField var likeCount = 0
        @JvmField var shareCount = 0
        @JvmField var subscribersCount = 0

        /** The count of "comments", "likes" or "shares"; 0 for anything else. */
        fun getCountForType(type: String): Int = when (type) {
            "comments" -> commentCount
            "likes" -> likeCount
            "shares" -> shareCount
            else -> 0
        }
    }
}
