package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A view of one item in a section's list: bound to the item, told its place, clicks and top margin. */
interface ChildItemView {
    val isSelectable: Boolean
    val view: View

    fun setDuration(duration: Long)

    fun setClickListener(position: Int, clickListener: View.OnClickListener)

    /** Moves the content down by [offset]; whether the view took it. */
    fun setTopMargin(offset: Int): Boolean

    fun getItem(): FeedItem

    fun bind(oldSection: Section?, section: Section?, item: FeedItem?)
}
