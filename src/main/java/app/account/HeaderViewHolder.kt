/*
 * Inflates the header layout and, on bind, casts the row to HeaderItem and passes its title to
 * ObservableUtils.setTextOrGone.
 */
package app.account

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.res.IdRes
import app.res.ResourceIds
import util.ObservableUtils

internal class HeaderViewHolder(parent: ViewGroup)
    : ItemViewHolder(LayoutInflater.from(parent.context)
        .inflate(ResourceIds.videoFeedHeader, parent, false), null) {

    private val titleView = itemView.findViewById<TextView>(IdRes.feedHeaderTitle)

    override fun bind(item: FeedListItem) {
        // Any other row type here throws ClassCastException.
        val headerItem = item as HeaderItem
        ObservableUtils.setTextOrGone(titleView, headerItem.title)

    }

}
