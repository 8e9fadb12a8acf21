package app.account

/**
 * The view type lets an adapter pick a holder per item.
 */
internal sealed class FeedListItem(val viewType: VideoListItemType)
