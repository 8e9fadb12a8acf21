/*
 * Feed list entry of the current-video-info type carrying one video item.
 */
package app.account

import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CurrentVideoInfoMessage(val videoItem: VideoItem<FeedItem>) : FeedListItem(VideoListItemType.CURRENT_VIDEO_INFO)
