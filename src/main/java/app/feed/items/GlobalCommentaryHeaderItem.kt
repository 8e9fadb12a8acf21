package app.feed.items

import flipboard.model.CommentaryResult

/**
 * Header row shown above the comments of one commentary result item.
 */
class GlobalCommentaryHeaderItem(val commentaryResultItem: CommentaryResult.Item) : CommentListItem(ViewType.GLOBAL_COMMENTARY_HEADER)
