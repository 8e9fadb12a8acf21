package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import app.ads2.SectionScroller
import app.quaravan.QuaraVanView
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.disposables.CompositeDisposable
import observers.ErrorHandler
import util.ObservableUtils

/**
 * A section read page by page: its items in groups of [ITEMS_PER_PAGE] on the pages of a
 * [FlipView]; turning to the last page loads the next page of the feed.
 */
class FlipSectionView(
    private val navFrom: String,
    private val parentSection: Section? = null,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    filter: UsageEvent.Filter?,
    showActionBar: Boolean,
    private val section: Section,
    subsections: List<ValidSectionLink>? = null,
    subsectionsBarState: QuaraVanView.ParcelState? = null,
    onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    hasViewportReporting: Boolean,
    displayAsHome: Boolean,
    showFirstUseTutorial: Boolean,
    isHomeTab: Boolean,
    isHomeCarouselEnabled: Boolean,
    openSocialCard: Boolean,
    isStandalone: Boolean,
    private val activityProvider: () -> FlipboardActivity
) : SectionScroller {
    private val activity = activityProvider()
    val flipView = FlipView(activity)
    val rootView: View get() = flipView
    val contentView: View get() = flipView
    private val items = ArrayList<ValidItem<FeedItem>>()
    private val disposables = CompositeDisposable()
    private val usageTracker = SectionViewUsageTracker(false, isHomeCarouselEnabled, parentSection, navFromSection, navFromItem, filter)
    private var active = false

    private val pages = object : PagerAdapter() {
        override fun getCount() = (items.size + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE

        override fun isViewFromObject(view: View, `object`: Any) = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val group = items.drop(position * ITEMS_PER_PAGE).take(ITEMS_PER_PAGE)
            group.forEachIndexed { i, item ->
                val open = View.OnClickListener { ItemOpener.openItem(item, section, position * ITEMS_PER_PAGE + i, null, activity, false, it, navFrom) }
                // The first item of a page takes its full width and the image under its title; the others share the rest.
                val itemView = SectionItemViewFactory.create(LayoutInflater.from(activity), page, section, parentSection, item.legacyItem, position == 0,
                    SectionItemViewFactory.ItemViewFlags(oneUp = group.size == 1), i == 0, false, open, null, false, null)
                page.addView(itemView.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, if (i == 0) 2f else 1f))
            }
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getItemPosition(`object`: Any) = POSITION_NONE
    }

    init {
        flipView.adapter = pages
        flipView.addPageSelectedListener { page, _ ->
            if (page >= pages.count - 1 && section.hasMoreItems() && !section.isUpdating) {
                FeedUpdater.loadMoreSection(section, false)
            }
        }
    }

    private fun onSectionEvent(event: Section.SectionEvent) {
        when (event) {
            is Section.SectionEvent.FetchStarted -> if (!event.isLoadMore) {
                items.clear()
                pages.notifyDataSetChanged()
            }
            is Section.SectionEvent.Item -> event.item.toValidItem()?.let {
                if (!section.isItemRemoved(it.legacyItem)) {
                    items += it
                    pages.notifyDataSetChanged()
                }
            }
            else -> {}
        }
    }

    override fun getSection(): Section = section

    override fun getItems(): List<FeedItem> = items.map { it.legacyItem }

    override fun isAtTop() = flipView.currentItem == 0

    override fun isEnabled() = true

    override fun scrollTo(position: Int) {
        flipView.setCurrentItem(position / ITEMS_PER_PAGE, true)
    }

    override fun showResumeSnackbar() {
        flipView.setCurrentItem(0, true)
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        disposables.add(ObservableUtils.observeOnMain(section.existingItems.concatWith(section.itemEventBus.events()))
            .doOnNext { onSectionEvent(it) }
            .subscribeWith(ErrorHandler()))
        if (!section.isItemsLoaded) {
            FeedUpdater.refreshSection(section, false, false)
        }
        savedInstanceState?.getInt(STATE_PAGE)?.let { page -> flipView.post { flipView.setCurrentItem(page, false) } }
    }

    override fun setActive(active: Boolean, animate: Boolean) {
        if (this.active == active) return
        this.active = active
        if (active) usageTracker.start(section, navFrom) else usageTracker.stop(section, navFrom)
        usageTracker.updateItems(getItems(), section, navFrom)
    }

    override fun onBackground() {
        usageTracker.pause()
    }

    override fun onDestroy() {
        disposables.dispose()
    }

    override fun saveState(): Bundle = Bundle().apply { putInt(STATE_PAGE, flipView.currentItem) }

    companion object {
        private const val ITEMS_PER_PAGE = 3
        private const val STATE_PAGE = "flip_page"
    }
}
