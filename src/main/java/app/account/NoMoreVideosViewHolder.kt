/*
 * Inflates a static end-of-feed layout; binding changes nothing, since the row holds no data.
 */
package app.account

import android.view.LayoutInflater
import android.view.ViewGroup
import app.res.ResourceIds

internal class NoMoreVideosViewHolder(parent: ViewGroup)
    : ItemViewHolder(LayoutInflater.from(parent.context)
        .inflate(ResourceIds.noMoreVideos, parent, false), null) {
    override fun bind(item: FeedListItem) {
        // NoOp
    }
}
