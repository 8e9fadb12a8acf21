/*
 * Feed child item that shows a follow-discovery list of topics for a franchise feed item. bind
 * must run first: it stores the section and the item, cast to FranchiseItem after toValidItem, and
 * hands both to the inflated list view. setActive, when turned on, reports the display through
 * sectionListener and stamps the section metadata with the current time. Most other ChildItemView
 * hooks do nothing.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.res.ResourceIds
import ui.Activatable
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.ChildItemView
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.toValidItem
import flipboard.service.Section

class FollowDiscoveryItemView(context: Context, parent: ViewGroup?) : ChildItemView, Activatable {
    private var item: FranchiseItem<FeedItem>? = null
    var sectionListener: SectionViewUsageTracker? = null
    private val listView = LayoutInflater.from(context)
        .inflate(ResourceIds.followDiscoveryList, parent, false) as FollowDiscoveryListView
    private lateinit var section: Section

    /**
     * Relies on bind having run, since section is lateinit.
     */
    override fun setActive(active: Boolean): Boolean {
        val item = getItem()
        if (item != null && active) {
            sectionListener?.trackItemDisplayed(section, item, "pageboxList", "recommended_topics", item.positionInFeed)
            // Wall-clock milliseconds, written only on activation with an item present.
            section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        return active
    }

    override fun getItem(): FeedItem = item?.legacyItem as FeedItem

    override val view: View get() = listView

    override fun bind(oldSection: Section?, section: Section?, feedItem: FeedItem?) {
        // Both arguments are required; a null section or feed item throws here.
        this.section = section!!
        @Suppress("UNCHECKED_CAST")
        this.item = feedItem!!.toValidItem() as FranchiseItem<FeedItem>

        this.listView.bindTopics(this.section, this.item!!)
    }

    override fun setClickListener(position: Int, onClickListener: View.OnClickListener) = Unit

    override fun setTopMargin(offset: Int): Boolean = false

    fun isFullWidth(): Boolean = false

    override val isSelectable get() = false

    override fun setDuration(duration: Long) = Unit
}
