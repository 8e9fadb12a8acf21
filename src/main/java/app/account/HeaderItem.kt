/*
 * A feed row carrying only a title, shown as a header.
 */
package app.account

internal class HeaderItem(val title: String)
    : FeedListItem(viewType = VideoListItemType.HEADER)
