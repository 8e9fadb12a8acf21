/*
 * One ContentFilter lives at file level and is reached through an extension property on
 * FlipboardManager; it answers from the user's hidden items and announces new flags on its bus.
 */
package flipboard.service

import bus.EventBus
import flipboard.model.FeedItem

/**
 * The items the user took out of the feeds (hidden or reported): views that keep items of their
 * own, such as a storyboard's carousel, ask it which to leave out and hear when that changes.
 */
class ContentFilter {
    class ReportEvent(val item: FeedItem)

    val eventBus = EventBus<ReportEvent>()

    /** Whether [item], or with [checkParent] the group it is in, was taken out. */
    fun isFlagged(item: FeedItem, checkParent: Boolean): Boolean {
        val user = FlipboardManager.instance.user
        /**
         * An item with no parent group is judged by itself alone.
         */
        return user.isItemHidden(item) || (checkParent && item.parentGroup?.let { user.isItemHidden(it) } == true)
    }

    /** Tells the views that [item] was taken out. */
    fun onItemFlagged(item: FeedItem) {
        eventBus.post(ReportEvent(item))
    }
}

private val appContentFilter = ContentFilter()

val FlipboardManager.contentFilter: ContentFilter get() = appContentFilter
