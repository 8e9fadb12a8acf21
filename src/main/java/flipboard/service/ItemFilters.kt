package flipboard.service

import flipboard.model.FeedItem

/** Which items of a feed go on its pages. */
object ItemFilters {
    /** Items of an author the user muted stay off the pages. */
    fun isAllowed(item: FeedItem): Boolean = !FlipboardManager.instance.user.isAuthorMuted(item)
}
