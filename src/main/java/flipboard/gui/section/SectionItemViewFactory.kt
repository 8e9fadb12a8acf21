package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
        val card = SectionItemCardView(inflater.context)
        card.mustFullBleed = mustFullBleed
        card.setOneUp(flags?.oneUp ?: false)
        card.bind(parentSection, section, item)
        card.setOnClickListener(clickListener)
        card.setOnLongClickListener(longClickListener)
        return card
    }
}
