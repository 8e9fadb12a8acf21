/*
 * Shows one storyboard feed item as a horizontal carousel of pages, with a panning background
 * image behind the pages. bind() turns the item's children and any companion ads into a flat list
 * of carousel entries and hands it to the CarouselView. The view then acts as that carousel's
 * adapter, building a view per entry in getView, and as its page-change listener. Page selection
 * and setActive drive usage tracking: activation starts a clock and an ad-event subscription, and
 * deactivation reports viewed time, distinct metric items and ad events, then resets. bind,
 * setViewFlags and setStoryBoardListeners must run before the carousel asks for views or changes
 * page, because those paths read lateinit fields.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipEvents
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPageView
import flipboard.gui.section.SectionItemViewFactory
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ContentFilter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import helper.UsageLogger
import app.ads.ViewContextUtils
import io.reactivex.disposables.Disposable
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds
import ui.Activatable
import util.MathUtils
import util.ObservableUtils
import app.ads.omid.NativeAdSession
import java.util.concurrent.atomic.AtomicInteger
import flipboard.service.contentFilter
import flipboard.model.getImpressionValue
import flipboard.service.sectionId
import app.ads.omid.factory

/**
 * The carousel receives carouselItems itself as its items, so a carousel page position is also an
 * index into carouselItems.
 */
class StoryBoardView(context: Context) : FrameLayout(context), SectionItemView, Activatable,
CarouselView.ViewAdapter<StoryBoardView.StoryBoardCarouselItem>, ViewPager.OnPageChangeListener {

    private val carouselView: CarouselView by bindView(IdRes.carousel_view)
    private val panningBackgroundImageView: PanningImageView by bindView(IdRes.panning_background)

    var feedItem: FeedItem? = null
    private lateinit var carouselItems: List<StoryBoardCarouselItem>
    private var firstSection: Section? = null
    private lateinit var section: Section
    private lateinit var storyBoardViewFlags: SectionItemViewFactory.ItemViewFlags
    private lateinit var storyBoardClickListener: OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    /**
     * Never reassigned in this class, so it stays 0: the first page of every entry gets index 0.
     */
    private var carouselPosition = 0
    /**
     * Pixel offset from the previous onPageScrolled call, kept so the next call can pan by the
     * difference.
     */
    private var lastScrollPosition = 0
    private var disposable: Disposable? = null
    private var viewabilityTracker: NativeAdSession? = null
    /**
     * Elapsed-realtime at activation, or -1 while inactive; viewed time is reported only when it
     * is positive.
     */
    private var activeStartTime: Long = -1
    /**
     * Carousel positions of the first and last page of a multi-page child; both stay -1 when no
     * child spans pages.
     */
    private var firstAdIndex = -1
    private var lastAdIndex = -1
    /**
     * Last selected carousel position; stays -1 until the first onPageSelected, and until then
     * setActive skips all per-page work.
     */
    private var currentIndex = -1
    /**
     * Counts ad-bus events for this item's flint ad during one active span; reset to 0 on each
     * activation.
     */
    private var impressionCount: AtomicInteger = AtomicInteger(0)
    /**
     * Distinct items whose display metric fired during the current active span; only its size is
     * reported, and it is cleared on deactivation.
     */
    private var viewedItems: MutableList<FeedItem> = arrayListOf<FeedItem>()
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        LayoutInflater.from(context).inflate(ResourceIds.story_board_view, this)
    }

    /**
     * One carousel page: the constructor used decides which of feedItem and ad is non-null, and
     * index is the page number within a multi-page child.
     */
    class StoryBoardCarouselItem {
        constructor(item: FeedItem, index: Int) {
            feedItem = item
            ad = null
            this.index = index
        }

        constructor(ad: Ad, index: Int) {
            feedItem = null
            this.ad = ad
            this.index = index
        }

        val feedItem: FeedItem?
        val ad: Ad?
        var index = -1
            private set
    }

    /**
     * Maps a child index to a carousel position by counting the entries before the first one
     * holding that child. Example: children A (span 3) and B, adIndex 1 gives B, and the entries
     * A,A,A,B give 3. If the index is out of range or the child is absent, the list size is
     * returned, so the ad is appended.
     */
    private fun countLeadingSameItems(adIndex: Int, storyBoardCarouselItemList: List<StoryBoardCarouselItem>): Int {
        val adFeedItem = feedItem?.items?.getOrNull(adIndex) ?: return storyBoardCarouselItemList.size
        val sameItems = storyBoardCarouselItemList.takeWhile { it.feedItem != adFeedItem }
        return sameItems.size
    }

    private fun buildCarouselItems(storyboardItem: FeedItem): List<StoryBoardCarouselItem> {
        val carouselItemsList = mutableListOf<StoryBoardCarouselItem>()
        // Flagged children are filtered out only when there is no flint ad. If nothing remains,
        // the first original child or a placeholder "status" item is kept, so the carousel is
        // never empty. The result is written back into the item.
        if (storyboardItem.flintAd == null) {
            var rebuildItems =
                    storyboardItem.items?.filter { !FlipboardManager.instance.contentFilter.isFlagged(it, false) }
            if (rebuildItems.isNullOrEmpty()) {
                rebuildItems = listOf(storyboardItem.items?.firstOrNull() ?: FeedItem("status"))
            }
            storyboardItem.items = rebuildItems
        }
        storyboardItem.items?.forEach { item ->
            item.parentGroup = feedItem
            var index = carouselPosition
            // A child with span n becomes n entries with indexes 0..n-1. Example: A single and B
            // with span 3 give A(0), B(0), B(1), B(2), so firstAdIndex is 1 and lastAdIndex is 3.
            // With several multi-page children, the last one's pages win.
            if (item.multiPageSpan > 0) {
                var span = item.multiPageSpan
                while (span-- > 0) {
                    if (index == carouselPosition) {
                        firstAdIndex = carouselItemsList.size
                    }
                    lastAdIndex = carouselItemsList.size
                    carouselItemsList.add(StoryBoardCarouselItem(item, index))
                    index++
                }
            } else {
                carouselItemsList.add(StoryBoardCarouselItem(item, index))
            }
        }
        // A companion ad with index >= 0 goes before that child's first page, and index -3 appends
        // it at the end. Other negative indexes and null companion ads add nothing.
        storyboardItem.flintAd?.companion_ads?.forEach { companionAd ->
            if (companionAd.index >= 0 || companionAd.index == -3) {
                companionAd.companion_ad?.let {
                    val adIndex = if (companionAd.index >= 0) {
                        countLeadingSameItems(companionAd.index, carouselItemsList)
                    } else {
                        carouselItemsList.size
                    }
                    carouselItemsList.add(
                        adIndex,
                        StoryBoardCarouselItem(it, carouselPosition)
                    )
                }

            }
        }
        return carouselItemsList
    }

    /**
     * Gives the fraction of the width by which to shift the background: up to 1 before the
     * multi-page range, down to -1 after it, and 0 inside it. Example: firstAdIndex 1 and position
     * 0.25 give 0.75. With no multi-page child, both indexes are -1, so any position from 0 up
     * gives -1.
     */
    private fun computeTranslationFactor(absolutePosition: Float): Float {
        return if (absolutePosition < firstAdIndex) {
            MathUtils.clamp(firstAdIndex - absolutePosition, 0f, 1f)
        } else if (absolutePosition > lastAdIndex) {
            MathUtils.clamp(lastAdIndex - absolutePosition, -1f, 0f)
        } else {
            0f
        }
    }

    private fun onStoryClicked(item: FeedItem, storyBoardView: SectionItemView, view: View?) {
        // The author section link is preferred and the topic link is the fallback; its title is
        // logged with the click.
        val authorSectionLink = item.authorSectionLink ?: item.topicSectionLink
        val activity = ViewContextUtils.findActivity(this)
        UsageLogger.logItemClick(
            activity, storyBoardView.view, section, item,
            "layout", authorSectionLink?.title
        )
    }

    /**
     * Tracks only feed-item entries on their first page, so paging within a multi-page child
     * counts it once. For albums, every child's display metric is recorded.
     */
    private fun onPageActivated(index: Int) {
        val pageIndex = carouselItems[index].index
        val itemAtPosition = carouselItems[index].feedItem
        if (itemAtPosition != null && pageIndex == carouselPosition) {
            itemAtPosition.parentGroup?.let { parent ->
                sectionViewUsageTracker?.trackItemsView(listOf(itemAtPosition), parent, section, "story_board")
            }
            if (itemAtPosition.isAlbum) {
                itemAtPosition.items?.forEach {
                    recordMetricView(it)
                }
            } else {
                recordMetricView(itemAtPosition)
            }
        }
    }

    private fun recordMetricView(itemWithMetric: FeedItem) {
        itemWithMetric.metricValues?.display?.let {
            AdManager.trackMetric(it, null, false, false)
            // The metric fires on every call, but viewedItems keeps each item only once for the
            // viewed count.
            if (!viewedItems.contains(itemWithMetric)) viewedItems.add(itemWithMetric)
        }
    }

    private fun trackAdImpression(index: Int) {
        val ad = carouselItems[index].ad
        // Logs only for ad entries that have an impression value and are not yet marked as logged.
        if (ad != null && ad.getImpressionValue() != null && !ad.impressionLogged) {
            AdManager.logImpression(
                ad.impressionValue, AdManager.PlacementEvent.IMPRESSION,
                ad.impression_tracking_urls, false, ad, null
            )
        }
    }

    private fun onFlipStarted(event: FlipEvents.Event) {
        panningBackgroundImageView.stopPanning()
    }

    private fun onCarouselRefresh(event: ContentFilter.ReportEvent) {
        // contentFilter was modified
        carouselView.refresh(true)

    }

    private fun isFlipStarted(event: FlipEvents.Event): Boolean {
        return event.type == FlipEvents.Message.FLIP_STARTED
    }

    private fun onAdChanged(ad: Ad?) {
        // Matching is by identity with this item's flint ad, not by equality.
        if (ad === feedItem?.flintAd) {
            impressionCount.incrementAndGet()
        }
    }

    fun initViewabilityTracking() {
        val ad = feedItem?.flintAd
        val verificationScripts = ad?.vendor_verification_scripts
        // A session is created only when the flint ad has verification scripts; otherwise
        // viewabilityTracker keeps its current value.
        if (verificationScripts != null) {
            viewabilityTracker = NativeAdSession.factory.create(this, context, verificationScripts)
        }
    }

    fun setStoryBoardListeners(onClickListener: OnClickListener,
                               onHorizontalPageChange: () -> Unit) {
        this.storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    fun setViewFlags(itemViewFlags: SectionItemViewFactory.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    override fun setActive(active: Boolean): Boolean {
        // Per-page work needs a selected page; before the first onPageSelected only the
        // viewability branch below runs.
        if (currentIndex >= 0) {
            val currentPage = carouselView.getViewAt(currentIndex)
            if (active) {
                activeStartTime = SystemClock.elapsedRealtime()
                onPageActivated(currentIndex)
                if (currentPage is MultiPageItemView) {
                    panningBackgroundImageView.startPanning()
                }
                if (currentPage is CarouselPageView) {
                    currentPage.setCarouselPageActive(true)
                }
                impressionCount.set(0)
                // The subscription lives until deactivation disposes it, so only events during the
                // active span are counted.
                disposable = AdManager.adEventBus.events().doOnNext { onAdChanged(it) }.subscribe()
            } else if (feedItem != null) {
                feedItem
                        ?.metricValues
                        ?.viewed
                        ?.let {
                            // Example: activated at 1000 ms and deactivated at 4500 ms reports
                            // 3500 ms. An impression count of zero is sent as null.
                            if (activeStartTime > 0) {
                                val impressions = impressionCount.get()
                                AdManager.trackViewed(it, SystemClock.elapsedRealtime() - activeStartTime,
                                        viewedItems.size, if (impressions == 0) null else impressions,
                                        false)
                            }
                        }
                activeStartTime = -1
                if (currentPage is MultiPageItemView) {
                    panningBackgroundImageView.stopPanning()
                }
                if (currentPage is CarouselPageView) {
                    currentPage.setCarouselPageActive(false)
                }
                disposable?.dispose()
                disposable = null
                viewedItems.clear()
            }
        }
        // Activation starts the viewability session and tracks an impression. Deactivation
        // finishes it and prepares a fresh session for the next activation.
        if (active) {
            viewabilityTracker?.let {
                it.start2()
                it.trackImpression()
            }
        }

        else {
            viewabilityTracker?.finish2()
            initViewabilityTracking()
        }
        // Returns the requested state unchanged.
        return active
    }

    override fun bind(
        firstSection: Section?,
        section: Section,
        item: FeedItem
    ) {
        // feedItem must be set before buildCarouselItems, because countLeadingSameItems reads
        // children through feedItem.
        feedItem = item
        this.firstSection = firstSection
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)
        carouselView.items = carouselItems
        // The arrow hint shows by default; only the first child's customization can turn it off,
        // and it needs more than one entry.
        val hintEnabled = item.items?.firstOrNull()?.customizer?.customizations?.storyboardArrowHintDisabled != true
        if (carouselItems.size > 1 && hintEnabled) {
            carouselView.showArrowHint()
        }
        carouselView.bindSection(section, item)
        val flintAd = item.flintAd
        if (flintAd != null) {
            carouselView.showAd()
        }
        initViewabilityTracking()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both subscriptions are tied to this view through bindTo. Flip events are delivered on
        // the main thread so the background can stop panning at once.
        ViewContextUtils.bindTo(
            ObservableUtils.observeOnMain(FlipEvents.events().filter { isFlipStarted(it) })
                .doOnNext { onFlipStarted(it) },
            this
        ).subscribe()
        // A content filter event triggers a carousel refresh.
        ViewContextUtils.bindTo(FlipboardManager.instance.contentFilter.eventBus.events(), this)
            .subscribe { onCarouselRefresh(it) }
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override val view: StoryBoardView get() {
        return this
    }

    override fun getItemViewType(item: StoryBoardCarouselItem, position: Int): Int {
        // Every page reports view type 0, although getView returns several view classes.
        return 0
    }

    override fun getView(
        storyBoardCarouselItem: StoryBoardCarouselItem,
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // Ad entries come first: a null feedItem means the ad constructor was used, which is why
        // ad!! holds. Flagged items get a placeholder, multi-page children and images with
        // overlays get a MultiPageItemView, and everything else goes through the factory.
        val currentItem = storyBoardCarouselItem.feedItem
        var index = storyBoardCarouselItem.index
        val ad = storyBoardCarouselItem.ad
        return if (currentItem == null) {
            val adItemView = (inflate(context, ResourceIds.ad_item_view, null) as AdItemView).also {
                it.bindAd(section, AdManager.AdHolder(ad!!, ad.getBestAssetToDisplay(width, height, false)))
                it.bind(firstSection, section, ad?.item)
            }
            adItemView
        } else if (FlipboardManager.instance.contentFilter.isFlagged(currentItem, false)) {
            val flaggedItemViewHolder = FlaggedItemViewHolder(context, this, ResourceIds.flagged_item_view)
            (flaggedItemViewHolder.view.findViewById<View>(IdRes.flagged_text) as FLTextIntf)
                .setText(resources.getString(AppStrings.flagged_item_message))
            flaggedItemViewHolder.view.apply { setOnClickListener(storyBoardClickListener) }
        } else if (currentItem.isMultiPage || currentItem.isImage && ObservableUtils.hasOverlay(currentItem.overlayCustomizations)) {
            if (currentItem.isMultiPage && index == 0) {
                // the first page of a multi-page item sets the panning background
                panningBackgroundImageView.setImage(currentItem.image)
            }
            val multiPageItemView = MultiPageItemView(context)
            // Pages may use heights from the header height up to the parent's measured height
            // minus the header.
            multiPageItemView.setHeightRange(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
            multiPageItemView.index = index
            multiPageItemView.bind(firstSection, section, currentItem)
            multiPageItemView as View
        } else {
            SectionItemViewFactory.create(
                LayoutInflater.from(context), parent, section,
                null, currentItem, false, storyBoardViewFlags, true,
                false, storyBoardClickListener,
                null, false, sectionViewUsageTracker
            ).also {
                it.bind(firstSection, section, currentItem)
                it.view.setOnClickListener(storyBoardClickListener)
                // A click on the item header only logs usage through onStoryClicked.
                it.setHeaderClickListener(0) { view -> onStoryClicked(currentItem, it, view) }
                it.canScrollOffset(carouselView.headerHeight)
            }.view
        }
    }

    override fun setHeaderClickListener(index: Int, onClickListener: OnClickListener) {

    }

    override fun isCarouselLoading(): Boolean = false

    override fun canScrollOffset(offset: Int): Boolean = false

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Example: a previous offset of 100 px and a current one of 130 px give a scroll of 30 px
        // for manual panning.
        val scroll = positionOffsetPixels - lastScrollPosition
        val offset = position + positionOffset
        val translation = computeTranslationFactor(offset)
        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = (measuredWidth * translation)
        // Inside the multi-page range the background follows the finger while dragging and resumes
        // automatic panning once a page settles at offset 0.
        if (translation == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.pan(scroll)
            }
        }
        lastScrollPosition = positionOffsetPixels
    }

    override fun onPageSelected(position: Int) {
        // The first selection only records currentIndex; activation and tracking need a previous
        // page and existing views.
        if (carouselView.viewCount > 0 && currentIndex >= 0) {
            val currentPage = carouselView.getViewAt(currentIndex)
            val nextPage = carouselView.getViewAt(position)
            val currentItem = carouselItems[currentIndex].feedItem
            val selectedItem = carouselItems[position].feedItem
            // Moving to a different item switches the active flags, tracks the new page, logs a
            // swipe event and runs the page-change callback. Moving between pages of the same
            // multi-page child only hands the active state from one MultiPageItemView to the
            // other.
            if (position != currentIndex && currentItem !== selectedItem) {
                if (nextPage is CarouselPageView) {
                    nextPage.setCarouselPageActive(true)
                }
                if (currentPage is CarouselPageView) {
                    currentPage.setCarouselPageActive(false)
                }
                onPageActivated(position)
                val event = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.section_id, section.sectionId)
                event.set(
                    UsageEvent.CommonEventData.nav_from,
                    feedItem?.findAdditionalUsage()?.get("franchise_source")
                )
                event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                event.set(UsageEvent.CommonEventData.page_num, position)
                event.submit()
                onHorizontalPageChange.invoke()

            } else if (position != currentIndex) {
                if (currentPage is MultiPageItemView) {
                    currentPage.setCarouselPageActive(false)
                }
                if (nextPage is MultiPageItemView) {
                    nextPage.setCarouselPageActive(true)
                }
            }
            trackAdImpression(position)
        }
        // Recorded even on the first call, which is what later calls and setActive use as the
        // current page.
        currentIndex = position
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
