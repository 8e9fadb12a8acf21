package app.feed.items

import flipboard.model.FeedItem

/**
 * A list item for a button to reply to the article, or the thread a reply belongs to.
 */
class ReplyToThreadButtonItem(
        val feedItem: FeedItem,
        val commentCount: Int,
        val isMainConversation: Boolean
) : CommentListItem(ViewType.REPLY_TO_THREAD_BUTTON)
