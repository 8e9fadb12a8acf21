/*
 * Sealed base for feed rows; each subclass fixes its view type.
 */
package app.account

sealed class FeedListItem(val viewType: VideoListItemType)
