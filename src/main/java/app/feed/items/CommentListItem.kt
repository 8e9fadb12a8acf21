package app.feed.items

// Base type of the rows in the comment list; viewType selects the row layout.
sealed class CommentListItem(val viewType: ViewType)
