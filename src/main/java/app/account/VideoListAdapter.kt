/*
 * Shows the video screen's list. Each entry's type picks the kind of holder made for it, and
 * binding hands the entry to that holder. Setting items replaces the whole list and redraws every
 * row.
 */
package app.account

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads.SectionActionHandler
import flipboard.model.FeedItem
import flipboard.model.ValidItem

/** The video screen's list, each entry in the holder of its [VideoListItemType]; a tapped video goes to [onClickVideo]. */
internal class VideoListAdapter(private val actionHandler: SectionActionHandler, private val onClickVideo: (ValidItem<FeedItem>) -> Unit) :
    RecyclerView.Adapter<ItemViewHolder>() {
    var items: List<FeedListItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    /**
     * The enum's ordinal is the view type, and onCreateViewHolder turns it back into the enum by
     * index, so both rely on the same values() order.
     */
    override fun getItemViewType(position: Int) = items[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder = when (VideoListItemType.values()[viewType]) {
        VideoListItemType.CURRENT_VIDEO_INFO -> VideoInfoViewHolder(parent, actionHandler)
        VideoListItemType.HEADER -> HeaderViewHolder(parent)
        VideoListItemType.VIDEO_ITEM -> VideoViewHolder(parent, onClickVideo)
        VideoListItemType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = holder.bind(items[position])
}
