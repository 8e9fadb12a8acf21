/*
 * A reply row that carries the comment, its feed item, indentation and parent comment.
 */
package app.feed.items

import flipboard.model.Commentary
import flipboard.model.FeedItem

class CommentReplyItem(
    val displayComment: Commentary, val replyItem: FeedItem,
    val indentationLevel: Int, val replyComment: Commentary
) : CommentListItem(ViewType.COMMENT)
