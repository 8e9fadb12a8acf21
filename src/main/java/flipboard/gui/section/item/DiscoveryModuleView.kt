/*
 * Shows a feed item's title, its optional subtitle and its child items in a RecyclerView, and
 * reports which children the user sees. The constructor reads the tileType attribute once, and
 * that choice fixes the inflated layout, the item offset and the adapter's tile type. bind stores
 * the section and item, marks each child with this item as its parent group, and gives a fresh
 * adapter the list. It then sets up a one-shot layout callback that reports the visible children.
 * After that, each time scrolling settles while setActive(true) is in effect, the visible children
 * are reported again.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.Activatable
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import helpers.RecyclerViewHelper
import helpers.findHost
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds
import app.res.StyleableConstants
import util.bindText
import flipboard.model.getTitle
import flipboard.model.getSubtitle
import flipboard.model.getItems
import flipboard.model.setParentGroup
import helpers.onChildActivated
import helpers.onChildDeactivated

/**
 * A view that shows a feed item's title, an optional subtitle and the item's children in a list underneath.
 */
internal class DiscoveryModuleView : ConstraintLayout, ChildItemView, Activatable {
    // region View Definitions
    private val itemView: View
    private val recyclerView: RecyclerView
    private val titleView: TextView
    /**
     * Nullable because the chosen layout may have no subtitle view; bind then skips the subtitle.
     */
    private val subtitleView: TextView?

    private val itemSpacing: Int

    /**
     * Fixed at construction; the same value picks the layout and is passed to every adapter that
     * bind creates.
     */
    private val adapterTileType: AdapterTileType

    @LayoutRes
    private val layoutRes: Int

    /** Offset passed to the spacing decoration along with [itemSpacing] */
    private val itemOffset: Int

    // endregion

    private lateinit var discoveryModuleAdapter: DiscoveryModuleAdapter
    /**
     * Set only in bind, so calling setActive(true) or getItem before bind throws.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Holds sectionForLaunchingDetail from bind; while it is null, trackVisibleItems does nothing.
     */
    private var boundSection: Section? = null
    /**
     * Mirrors the list given to the adapter, so layout-manager positions index straight into it.
     */
    private var moduleItems: List<FeedItem> = emptyList()

    /**
     * Set from outside; while it is null, no view tracking happens.
     */
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    /**
     * Gates the scroll-idle tracking so that an inactive module reports nothing.
     */
    private var active = false

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The TypedArray is recycled at the end of this block, so every attribute must be read
        // inside it.
        context.obtainStyledAttributes(attrs, StyleableConstants.DiscoveryModuleView).run {
            itemSpacing =
                getDimensionPixelSize(
                    StyleableConstants.DiscoveryModuleView_itemSpacing,
                    context.resources.getDimensionPixelSize(DimenRes.discovery_module_item_spacing)
                )
            // A missing attribute gives -1, and getOrNull(-1) is null, so the view falls back to
            // STANDARD_SQUARE; any out-of-range index does the same.
            adapterTileType =
                AdapterTileType.values().getOrNull(getInt(StyleableConstants.DiscoveryModuleView_tileType, -1)) ?: AdapterTileType.STANDARD_SQUARE
            recycle()
        }

        // The when covers both constants, so layoutRes and itemOffset are each assigned exactly
        // once.
        when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> {
                layoutRes = ResourceIds.discovery_module_square
                itemOffset = context.resources.getDimensionPixelOffset(DimenRes.discovery_module_square_offset)
            }
            AdapterTileType.TALL -> {
                layoutRes = ResourceIds.discovery_module_tall
                itemOffset = context.resources.getDimensionPixelOffset(DimenRes.discovery_module_tall_offset)
            }
        }

        // Inflating with this as the root attaches the layout and returns the root, so itemView is
        // this view itself.
        itemView = LayoutInflater.from(context).inflate(layoutRes, this)
        recyclerView = itemView.findViewById(IdRes.discovery_module_recycler_view)
        titleView = itemView.findViewById(IdRes.discovery_module_title_view)
        subtitleView = itemView.findViewById(IdRes.discovery_module_subtitle_view)

        recyclerView.addItemDecoration(SpacingItemDecoration(itemSpacing, itemOffset))
        RecyclerViewHelper().attachTo(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reporting only once scrolling is idle avoids a report on every frame of a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && active) {
                    trackVisibleItems()
                }
            }
        })
    }

    /**
     * Tracks the items currently visible in the RecyclerView
     */
    private fun trackVisibleItems() {
        val section = boundSection ?: return
        val usageTracker = sectionViewUsageTracker ?: return
        // Tracking needs a LinearLayoutManager to read visible positions; any other manager skips
        // it.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

        val itemCount = moduleItems.size
        // With no items there is nothing visible, and the range below would be empty
        if (itemCount == 0) return
        // Before layout, both positions are -1 (NO_POSITION), and clamping turns them into 0. With
        // 5 items, both become 0, so one item is reported. Stale positions past the end, such as
        // 7, clamp to 4.
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition().coerceIn(0, itemCount - 1)
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition().coerceIn(0, itemCount - 1)
        // +1 because subList's end index is exclusive
        val visibleItems = moduleItems.subList(firstVisiblePosition, lastVisiblePosition + 1)

        usageTracker.trackItemsViewed(
            items = visibleItems,
            parent = feedItem,
            section = section,
            viewSource = "discovery_module"
        )
    }

    /**
     * Returns the state it was given, after recording it for the scroll listener.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        if (active) {
            sectionViewUsageTracker?.trackContainerViewed(
                section = boundSection,
                parent = feedItem,
                metric = "pageboxCarousel",
                viewSource = "discovery_module"
            )
            findHost().onChildActivated(agree = false, isBacktrack = false)
        } else {
            findHost().onChildDeactivated()
        }
        return active
    }

    /**
     * The first section argument is unused; tracking uses sectionForLaunchingDetail.
     */
    override fun bind(section: Section?, sectionForLaunchingDetail: Section, item: FeedItem) {
        boundSection = sectionForLaunchingDetail
        feedItem = item
        discoveryModuleAdapter = DiscoveryModuleAdapter(adapterTileType)
        titleView.bindText(item.getTitle())
        subtitleView?.bindText(item.getSubtitle())
        // A null child list is treated as empty, so the adapter and tracking see no items.
        moduleItems = item.getItems() ?: emptyList()
        // Each child item gets this item as its parent group
        for (adapterItem in moduleItems) {
            // This changes the shared child FeedItem objects themselves, not copies of them.
            adapterItem.setParentGroup(feedItem)
        }
        discoveryModuleAdapter.submitList(moduleItems)
        recyclerView.setAdapter(discoveryModuleAdapter)
        // Visible positions exist only after layout. The listener removes itself on its first
        // call, so each bind reports exactly once.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val vto: ViewTreeObserver = recyclerView.getViewTreeObserver()
                vto.removeOnGlobalLayoutListener(this)
                trackVisibleItems()
            }
        })
    }

    override fun getItem() = feedItem

    override val view get() = this

    override fun setActionClickListener(actionIndex: Int, onClickListener: OnClickListener) {
        // No actions on this.
    }

    /**
     * Returning false tells the caller that the offset was not applied.
     */
    override fun applyTopOffset(offset: Int): Boolean {
        // No offset is performed for this view type
        return false
    }

    override fun supportsFullBleed(): Boolean = false
}
