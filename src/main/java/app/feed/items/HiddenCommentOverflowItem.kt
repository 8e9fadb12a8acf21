package app.feed.items

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

/**
 * Row that collapses hidden comments; the list keeps them for later display.
 */
class HiddenCommentOverflowItem(val resultItem: CommentaryResult.Item, val hiddenCommentsList: List<Commentary>) :
    CommentListItem(ViewType.HIDDEN_COMMENT_OVERFLOW)
