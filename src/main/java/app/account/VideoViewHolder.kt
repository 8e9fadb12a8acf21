/*
 * Renders one video row from a VideoListItem: thumbnail, title, duration, publisher name and
 * avatar, and a relative timestamp. bind stores the item in a field that the row's click listener
 * reads, so a tap always reports the last bound video.
 */
package app.account

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import app.res.IdRes
import app.res.ResourceIds
import app.ads.ImageManager
import app.ads.DurationFormatter
import util.ObservableUtils

internal class VideoViewHolder(parent: ViewGroup, onClickVideo: (ValidItem<FeedItem>) -> Unit)
    : ItemViewHolder(LayoutInflater.from(parent.context)
        .inflate(ResourceIds.itemVideo, parent, false), null) {

    private val videoMedia = itemView.findViewById<FLMediaView>(IdRes.itemVideoMedia)
    private val titleView = itemView.findViewById<TextView>(IdRes.itemVideoTitle)
    private val durationView = itemView.findViewById<TextView>(IdRes.itemPlaybackDuration)
    private val publisherNameView = itemView.findViewById<TextView>(IdRes.itemVideoPublisherName)
    private val publisherAvatar = itemView.findViewById<FLMediaView>(IdRes.itemVideoPublisherAvatar)
    private val timestampView = itemView.findViewById<TextView>(IdRes.itemVideoTimestamp)

    /**
     * Only bind sets this; a tap before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: VideoUrlItem<FeedItem>

    init {
        itemView.setOnClickListener { onClickVideo(videoItem) }
    }

    override fun bind(item: FeedListItem) {
        // Any other row type throws ClassCastException.
        val listItem = item as VideoListItem
        videoItem = listItem.videoItem
        itemView.context.apply {
            ImageManager.createRequestBuilder(this)
                    .setValidImage(videoItem.image)
                    .intoMediaView(videoMedia)
            titleView.text = videoItem.title
            publisherNameView.text = videoItem.authorSectionLink?.title
            // formatElapsedTime formats the duration in seconds, so 125 becomes 02:05 and 3725
            // becomes 1:02:05; a null duration passes null.
            ObservableUtils.setTextOrGone(durationView, videoItem.duration?.let {
                DateUtils.formatElapsedTime(it.toLong())
            })
            // The avatar is shown and loaded only when the link has an image; otherwise it is
            // hidden.
            if (videoItem.authorSectionLink?.image != null) {
                publisherAvatar.visibility = View.VISIBLE
                ImageManager.createRequestBuilder(itemView.context)
                        .noBorder()
                        .setValidImage(videoItem.authorSectionLink?.image)
                        .intoMediaView(publisherAvatar)
            } else {
                publisherAvatar.visibility = View.GONE
            }
            // dateCreated is scaled by 1000 before formatting, so 90 becomes 90000.
            ObservableUtils.setTextOrGone(timestampView, videoItem.dateCreated
                    ?.let { DurationFormatter.formatTimestamp(this, it * 1000, false) })
        }
    }

}
