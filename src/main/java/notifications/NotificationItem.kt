package notifications

import flipboard.model.FeedItem

/** A row of the notifications list: a notification ([TYPE_ITEM], with its [item]) or a loading or empty placeholder. */
class NotificationItem(val type: Int, val item: FeedItem?) {
    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_LOADING = 1
        const val TYPE_EMPTY = 2

        fun fromFeedItem(item: FeedItem) = NotificationItem(TYPE_ITEM, item)

        fun placeholderLoading() = NotificationItem(TYPE_LOADING, null)

        fun placeholderEmpty() = NotificationItem(TYPE_EMPTY, null)
    }
}
