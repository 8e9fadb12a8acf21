/*
 * End-of-feed marker row; it carries no data beyond its view type.
 */
package app.account

internal class NoMoreVideosItem : FeedListItem(VideoListItemType.NO_MORE_VIDEOS)
