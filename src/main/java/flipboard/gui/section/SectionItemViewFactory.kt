package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.community.FollowDiscoveryItemView
import flipboard.gui.section.item.SectionItemCardView
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.service.Section

/** Makes the view that shows one item on a section's page. */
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
        // A group of suggested topics is one list of them, each with its follow button.
        if (item.groupType == "follow_discovery") return FollowDiscoveryItemView(inflater.context, parent).also { it.bind(parentSection, section, item) }
        val card = SectionItemCardView(inflater.context)
        card.mustFullBleed = mustFullBleed
        card.setOneUp(flags?.oneUp ?: false)
        card.bind(parentSection, section, item)
        card.setOnClickListener(clickListener)
        card.setOnLongClickListener(longClickListener)
        return card
    }
}
