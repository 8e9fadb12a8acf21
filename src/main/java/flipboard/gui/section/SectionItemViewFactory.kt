/*
 * Builds the view for one item on a section page. create wraps the view in a SimilarItemsView when
 * the item has similar items, otherwise uses the bare view. It then attaches the page's tap and
 * long-press listeners and a flip action. viewFor chooses the view class from the item's flags in
 * a fixed order and sets per-kind options such as flags, full-bleed and carousel cover. It binds
 * the item before returning. The usage tracker goes to the views that take one.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ads.ViewContextUtils
import app.community.FollowDiscoveryItemView
import app.res.ResourceIds
import flipboard.gui.section.item.DiscoveryModuleView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.SectionItemCardView
import flipboard.gui.section.item.SectionItemCoverView
import flipboard.gui.section.item.SectionItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.gui.section.item.StoryBoardView
import flipboard.gui.section.item.StoryboardHeroItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.service.Section
import helpers.ItemActions

/**
 * Makes the view that shows one item on a section's page, of the kind the item is: a video, a
 * storyboard or a link to one, a link to a section, a discovery module, a section's cover, an
 * MRAID ad, suggested topics, or a post as a card; an item with similar items shows them under it.
 * A tap on the view is [clickListener]'s, a tap on its flip button flips the item into a magazine.
 */
object SectionItemViewFactory {
    /** How a page lays out the views it asks for. */
    class ItemViewFlags(val oneUp: Boolean = false)

    fun create(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        section: Section,
        parentSection: Section?,
        item: FeedItem,
        isFirstPage: Boolean,
        flags: ItemViewFlags?,
        mustFullBleed: Boolean,
        isHomeCarousel: Boolean,
        clickListener: View.OnClickListener?,
        longClickListener: View.OnLongClickListener?,
        isTablet: Boolean,
        usageTracker: SectionViewUsageTracker?
    ): SectionItemView {
        /**
         * Null or empty similar items give the plain view; otherwise the plain view is built with
         * the wrapper as its parent, becomes its child, and the wrapper is bound to the same item
         * as well.
         */
        val itemView = if (item.similarItems.isNullOrEmpty()) {
            viewFor(inflater, parent, section, parentSection, item, flags, mustFullBleed, isHomeCarousel, clickListener, usageTracker)
        } else {
            SimilarItemsView(inflater.context).also {
                it.sectionViewUsageTracker = usageTracker
                it.setChildView(viewFor(inflater, it, section, parentSection, item, flags, mustFullBleed, isHomeCarousel, clickListener, usageTracker))
                it.bind(parentSection, section, item)
            }
        }
        /**
         * Listeners are set after binding, on the view of whatever create returns, the wrapper
         * when similar items are shown.
         */
        itemView.view.setOnClickListener(clickListener)
        itemView.view.setOnLongClickListener(longClickListener)
        /**
         * Click slot 0 flips the item from the activity of the tapped view, with "layout" as the
         * origin.
         */
        itemView.setClickListener(0, View.OnClickListener { ItemActions.flipItem(ViewContextUtils.getActivity(it), section, item, "layout") })
        return itemView
    }

    private fun viewFor(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        section: Section,
        parentSection: Section?,
        item: FeedItem,
        flags: ItemViewFlags?,
        mustFullBleed: Boolean,
        isHomeCarousel: Boolean,
        clickListener: View.OnClickListener?,
        usageTracker: SectionViewUsageTracker?
    ): SectionItemView {
        val context = inflater.context
        // The checks run in order and an item matching several takes the first: a follow-discovery
        // group wins over everything, and a storyboard that is also a section becomes a
        // StoryBoardView.
        val itemView: SectionItemView = when {
            // A group of suggested topics is one list of them, each with its follow button.
            item.groupType == "follow_discovery" -> FollowDiscoveryItemView(context, parent)
            item.isStoryBoard -> StoryBoardView(context).also {
                it.sectionViewUsageTracker = usageTracker
                // Missing flags become the defaults, which means not one-up.
                it.setViewFlags(flags ?: ItemViewFlags())
                // A null click listener is replaced by one that does nothing.
                it.setStoryBoardListeners(clickListener ?: View.OnClickListener {}) {}
            }
            item.isStoryboardSection -> StoryboardHeroItemView(context).also { it.setHomeCarouselCover(isHomeCarousel) }
            // Section links are inflated from a layout rather than constructed, with attachToRoot
            // false so the caller adds the view where it goes.
            item.isSection -> (inflater.inflate(ResourceIds.section_link_item_view, parent, false) as SectionLinkItemView).also { it.setIsFullBleed(mustFullBleed) }
            item.isVideo -> VideoItemView(context)
            item.isDiscoMod -> DiscoveryModuleView(context).also { it.sectionViewUsageTracker = usageTracker }
            item.isSectionCover -> SectionItemCoverView(context).also { it.homeCarouselCover = isHomeCarousel }
            item.isMraidAd -> MraidAdItemView(context)
            else -> SectionItemCardView(context).also {
                it.mustFullBleed = mustFullBleed
                it.setOneUp(flags?.oneUp ?: false)
            }
        }
        // Every kind is bound here, so create only has to add listeners afterwards.
        itemView.bind(parentSection, section, item)
        return itemView
    }
}
