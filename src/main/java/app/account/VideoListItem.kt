/*
 * A feed row wrapping one video item for the video list.
 */
package app.account

import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

internal class VideoListItem(val videoItem: VideoUrlItem<FeedItem>) :
		FeedListItem(VideoListItemType.VIDEO_ITEM)
