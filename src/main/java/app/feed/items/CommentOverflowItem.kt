/*
 * Row types for the comment list, each tagged with a fixed view type.
 */
package app.feed.items

import flipboard.model.CommentaryResult

class CommentOverflowItem(val resultItem: CommentaryResult.Item, val overflowCount: Int) :
    CommentListItem(ViewType.COMMENT_OVERFLOW)
