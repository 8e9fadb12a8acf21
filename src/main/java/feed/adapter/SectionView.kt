/*
 * Builds and runs one scrollable feed page for a section. The page is a vertical RecyclerView,
 * with an optional action bar above it, and on tablets it sits centered in a fixed-width frame;
 * SectionFeedAdapter holds its rows. Fetch events from section.itemEventBus pass through
 * handleSectionEvent into the adapter. Scroll callbacks advance focusedIndex and adOffset, and
 * fetchAds hands both to BriefingAdManager. The ad manager calls back into getPlacedAds and
 * tryToPlaceAd to read and insert ad rows, so the adapter holds both feed items and ads.
 * Subscriptions are made in onViewReady and bound to views, and onDestroy discards unseen ads
 * before it destroys the ad manager.
 */
package feed.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads.BriefingLauncher
import app.ads.CrashReporter
import app.ads.DebugLog
import app.ads.FlipLogger
import app.ads.SectionActionHandler
import app.ads.SectionState
import app.ads.ViewContextUtils
import app.ads.omid.AdConfig
import app.res.AnimRes
import app.res.AppStrings
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.DimenRes
import app.settings.ExperimentalSettingsFragment
import app.quaravan.QuaraVanView
import consent.CcpaConsent
import consent.GdprConsent
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.RecyclerViewHelper
import app.ads2.BoardCustomizePresenter
import app.ads2.BrandSafetyTargetingKeys
import app.ads2.SectionScrollPresenter
import app.ads2.TopicFollowNavigator
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarArticleHandler
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AppPromptManager
import flipboard.service.BriefingAdManager
import flipboard.service.AdManager
import flipboard.service.FeedItemStore
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator
import java.util.TreeMap
import observers.ErrorHandler
import usage.AdUsageTracker
import util.AppBundleUtils
import util.ActivityEvents
import util.ObservableUtils
import flipboard.service.getMeta

/**
 * The optional constructor arguments pick the layout variant. isInHomeCarousel drops the action
 * bar and adds a tab-bar top margin, and hideActionBar also drops the bar. parentSection and
 * subsections make the title, overflow and personalize actions work on the parent section.
 * headerHeight shrinks pageHeight and shifts the refresh spinner down.
 */
class SectionView(
    private val activity: FlipboardActivity,
    model: SectionState,
    section: Section,
    navFrom: String,
    private val showReadMoreButton: Boolean,
    private val isInHomeCarousel: Boolean,
    private val headerHeight: Int = 0,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val parentSection: Section? = null,
    private val subsections: List<ValidSectionLink>? = null,
    subsectionsBarState: QuaraVanView.ParcelState? = null,
    navFromSection: Section? = null,
    navFromItem: FeedItem? = null,
    hideActionBar: Boolean = false,
    navFromFilter: UsageEvent.Filter? = null,
    isTvSection: Boolean = false
) : SectionScrollPresenter(section, model, navFrom) {

    /**
     * The four methods report an ad's lifecycle on the page: placed, clicked (with an optional
     * view to animate from), dismissed and hidden.
     */
    interface AdListener {
        fun onAdPlaced(ad: Ad)
        fun onAdClick(ad: Ad, animationTarget: View?)
        fun onAdDismiss(ad: Ad)
        fun onAdHidden(ad: Ad)
    }

    /**
     * adOffset counts the items scrolled past since the last placed ad; fetchAds passes it to
     * requestAds. A placed ad or a fresh fetch resets it to 0.
     */
    private var adOffset: Int = 0
    /**
     * Set to true by the first FetchStarted event. It decides whether Item events are added one at
     * a time or taken in bulk from section.items on FetchEnded.
     */
    private var sectionLoaded: Boolean = false
    /**
     * Set when fetchAds stops on pending CCPA or GDPR consent. The consent-ready subscriptions in
     * onViewReady check it, clear it and retry fetchAds once.
     */
    private var waitingForConsent: Boolean = false

    /**
     * getPlacedAds and tryToPlaceAd read the adapter, which init assigns later. These callbacks
     * must not run before construction finishes.
     */
    private val adManager = BriefingAdManager(
        activity,
        false,
        adQueryConfig = AdConfig(),
        getPlacedAds = this::getPlacedAds,
        tryToPlaceAd = this::tryToPlaceAd
    )

    private val nglFeedConfig: NglFeedConfig? = section.nglFeedConfig

    /**
     * adHelper.dismissedAds is checked in tryToPlaceAd, so a dismissed ad is never inserted again.
     */
    private val adHelper = AdPlacementHelper(activity, adManager)
    private val screenWidth: Int = AppBundleUtils.screenWidth()
    /**
     * The feed area's height in pixels, computed once in init from the screen height minus the
     * bars above the feed. It is passed to the adapter.
     */
    private val pageHeight: Int

    override val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

    private val usageTracker = SectionViewUsageTracker(
        true,
        isInHomeCarousel,
        parentSection,
        navFromSection,
        navFromItem,
        navFromFilter
    )

    /**
     * The wrapper supplies the RecyclerView, the SwipeRefreshLayout, the header-visibility
     * callback and the floating view coordinator that the ad paths use.
     */
    private val recyclerWrapper = ActivePageRecyclerViewWrapper(activity)

    @SuppressLint("InflateParams")
    private val actionBar: SectionActionBar?
    private val container: LinearLayout
    private val rootView: View

    /**
     * The adapter position up to which items count as seen; -1 means not set yet. It is set after
     * the first layout, moved forward by downward scrolls, reset by a fresh fetch, and given to
     * the ad manager to decide which ads are unseen.
     */
    private var focusedIndex: Int

    private val navBarHelper: SectionActionHandler
    private val adapter: SectionFeedAdapter
    override lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    init {
        if (isInHomeCarousel) {
            // In the carousel, the tab bar and the carousel padding also take height. Example:
            // screen 2000, tab bar 150, header 100, padding 50 gives a pageHeight of 1700.
            val tabHeight = activity.resources.getDimensionPixelSize(DimenRes.tabBarHeight)
            val viewPadding = activity.resources.getDimensionPixelSize(DimenRes.carouselPadding)
            pageHeight = AppBundleUtils.screenHeight() - tabHeight - headerHeight - viewPadding
        } else {
            val actionBarHeight = activity.resources.getDimensionPixelSize(DimenRes.actionBarHeight)
            pageHeight = AppBundleUtils.screenHeight() - actionBarHeight - headerHeight
        }

        // The click lambdas below may use navBarHelper, which is assigned further down. They run
        // only on a tap, after init has finished.
        actionBar = if (!isInHomeCarousel && !hideActionBar) {
            val bar = SectionActionBar(activity)
            bar.backButton.setOnClickListener {
                // A back press is routed through onBackClicked only when the model's current key
                // is "push_notification". Otherwise the activity simply finishes.
                if (model.currentKey == "push_notification") {
                    onBackClicked(bar)
                } else {
                    activity.finish()
                }
            }
            bar.flipboardButton.setOnClickListener { onBackClicked(bar) }
            bar.sectionTitleView.setOnClickListener {
                if (parentSection != null) {
                    SectionLauncher(
                        activity, section, parentSection, subsections, onUserSelectedSubsection
                    ).launch()
                } else {
                    SectionLauncher(
                        activity, section
                    ).launch()
                }
            }
            bar.shareButton.setOnClickListener { navBarHelper.openSectionPage("layout_nav_bar") }
            bar.flipButton.setOnClickListener { navBarHelper.openSectionWithNav("layout_nav_bar") }
            bar.flipComposeButton.setOnClickListener {
                AdUsageTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_create, section).submit()
                // The compose result refreshes the section only on RESULT_OK, so a cancelled
                // compose changes nothing.
                ActivityNavigator.openComposeForResult(
                    activity,
                    section.getMeta().profileSectionLink,
                    section.remoteId,
                    23422
                ) { requestCode, resultCode, data ->
                    if (resultCode == Activity.RESULT_OK) {
                        FeedUpdater.refreshSection(section, false, true)
                    }
                }
            }
            bar.personalizeButton.setOnClickListener {
                // Personalizing works on the parent section when one exists, the same target the
                // FollowingChanged handler later refreshes.
                val targetSection = parentSection ?: section
                BoardCustomizePresenter.showWithDefaults(
                    activity,
                    targetSection,
                    UsageEvent.MethodEventData.personalize,
                    "layout_nav_bar"
                ) { wasFollowed ->
                    TopicFollowNavigator.followAndNavigate(activity, targetSection, "layout_nav_bar", wasFollowed)
                }
            }
            // setNavFrom is called before bindSection, so the bar's first bind already has
            // "layout" as its source.
            bar.setNavFrom("layout")
            bar.bindSection(section, parentSection, subsections, showReadMoreButton)
            bar.overflowButton.setOnClickListener {
                if (parentSection != null) {
                    SectionLauncher(
                        activity, section, parentSection, subsections, onUserSelectedSubsection
                    ).launch()
                } else {
                    SectionLauncher(
                        activity, section
                    ).launch()
                }
            }
            bar
        } else {
            null
        }

        val container = LinearLayout(activity)
        var root: View = container
        container.setBackgroundColor(ObservableUtils.resolveColor(activity, ColorRes.backgroundColor))
        container.orientation = LinearLayout.VERTICAL

        if (actionBar != null) {
            val actionBarHeight = activity.resources.getDimensionPixelSize(DimenRes.actionBarHeight)
            container.addView(actionBar, LinearLayout.LayoutParams.MATCH_PARENT, actionBarHeight)
            // Fades the section title out while the header scrolls away
            recyclerWrapper.setOnHeaderViewVisibilityChange { height ->
                val visibleThreshold = 50
                // The section title is hidden until the header is within 50 px of gone. A height
                // of 20 gives alpha (50-20)/50 = 0.6, a height of 0 gives full opacity, and a
                // height of 60 makes the title invisible.
                if (height <= visibleThreshold) {
                    actionBar.sectionTitleView.alpha = (visibleThreshold - height) / visibleThreshold.toFloat()
                    actionBar.sectionTitleView.visibility = View.VISIBLE
                } else {
                    actionBar.sectionTitleView.alpha = 0f
                    actionBar.sectionTitleView.visibility = View.INVISIBLE
                }
            }
        }

        val contentParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // In the carousel the tab bar overlays this view, so the feed is pushed down by the tab
        // bar height.
        contentParams.topMargin = if (isInHomeCarousel) {
            container.resources.getDimensionPixelSize(DimenRes.tabBarHeight)
        } else {
            0
        }
        container.addView(recyclerWrapper, contentParams)

        // On tablets the column gets a fixed width and is centered in a FrameLayout with its own
        // background. rootView then becomes that frame and no longer the column.
        if (FlipboardManager.instance.isTablet) {
            val frame = FrameLayout(activity)
            frame.setBackgroundColor(ObservableUtils.resolveColor(activity, ColorRes.tabletBackgroundColor))

            val innerParams = FrameLayout.LayoutParams(
                activity.resources.getDimensionPixelSize(DimenRes.tabletContentWidth),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            frame.addView(container, innerParams)
            root = frame
        }

        this.container = container
        rootView = root

        // -1 marks "no position yet". It is filled in below once the RecyclerView has a layout.
        focusedIndex = -1

        // SimilarArticleHandler is given tryInsertSimilarArticle, and notifyMutedSourcesChanged
        // restores the adapter's original items when muted sources change.
        navBarHelper = SectionActionHandler(
            activity,
            parentSection,
            section,
            onUserSelectedSubsection,
            model,
            navFromItem,
            snackbarAnchor,
            this::notifyMutedSourcesChanged,
            "layout",
            SimilarArticleHandler(section, this::tryInsertSimilarArticle)
        )

        // createSectionState returns the same usageTracker instance every time, so the adapter
        // receives the tracker this view holds.
        adapter = SectionFeedAdapter(
            activity,
            layoutManager,
            adManager,
            section,
            parentSection,
            subsections,
            subsectionsBarState,
            navBarHelper,
            adHelper,
            nglFeedConfig,
            isInHomeCarousel,
            screenWidth,
            pageHeight,
            createSectionState()
        )

        val recyclerView = recyclerWrapper.recyclerView

        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(adapter)
        // The spacing decoration uses headerHeight so that the first row starts below the header.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(1, headerHeight))
        recyclerView.addItemDecoration(adapter.decoration)

        // Snap filtering only counts children whose view type SectionFeedAdapter supports, and it
        // is only attached when the experimental setting is on.
        if (ExperimentalSettingsFragment.isNglSnapScrollingEnabled()) {
            val filter = ChildVisibilityFilter { child: View ->
                SectionFeedAdapter.isSupportedViewType(layoutManager.getItemViewType(child))
            }
            filter.attach(recyclerView)
        }

        // findLastVisibleItemPosition is only meaningful after layout. If the view is not laid out
        // yet, a one-shot listener sets the starting focusedIndex after the first layout.
        if (ViewCompat.isLaidOut(recyclerView) && !recyclerView.isLayoutRequested) {
            if (focusedIndex == -1) {
                focusedIndex = layoutManager.findLastVisibleItemPosition()
            }
        } else {
            recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself first, so it runs once, on the first layout
                    // change only.
                    view.removeOnLayoutChangeListener(this)
                    if (focusedIndex == -1) {
                        focusedIndex = layoutManager.findLastVisibleItemPosition()
                    }
                }
            })
        }

        this.recyclerView = recyclerView

        val swipeRefresh = recyclerWrapper.getSwipeRefreshLayout()
        // Synthetic sections cannot be pulled to refresh. onViewReady also skips the initial
        // refresh for them.
        if (section.isSynthetic) {
            swipeRefresh.isEnabled = false
        }
        swipeRefresh.setColorSchemeResources(BackgroundResources.refreshIndicatorColor)
        swipeRefresh.setOnRefreshListener { FeedUpdater.refreshSection(section, false, true) }
        // The spinner starts at headerHeight and ends refreshIndicatorOffset below it, so it
        // appears under the header and not behind it.
        swipeRefresh.setProgressViewOffset(
            false,
            headerHeight,
            activity.resources.getDimensionPixelSize(DimenRes.refreshIndicatorOffset) + headerHeight
        )
        this.swipeRefresh = swipeRefresh
    }

    companion object {
        private val logger = FlipLogger.getOrCreate("curated package")
    }

    /**
     * Only the entries passed in are stored. Callers pass the first five visible entries, which
     * are turned into FeedItems and stored in the app-wide item cache under the section's
     * remoteId.
     */
    private fun cacheFeedItems(list: List<ListItem>) {
        val defaultFeedItem = ItemListUtils.feedItems(list)
        val cachedItem = FeedItemStore.buildItemMap(defaultFeedItem, false, section.remoteId)
        FlipboardManager.instance.itemCache.storeItems(cachedItem)
    }

    /**
     * The result is an index among special, ad and divider rows only, not an adapter position.
     * Example: rows [article, divider, article, ad] filter to [divider, ad], and the ad gives 1.
     * It is -1 if the item is not in the list.
     */
    private fun getAdIndex(packageAdItem: AdItem<*>): Int {
        val filteredItems = adapter.getItemsCopy().filter {
            it is SpecialItem || it is AdItem<*> || it is DividerItem
        }
        return filteredItems.indexOf(packageAdItem)
    }

    private fun getBrandSafetyTargetingKeys(): BrandSafetyTargetingKeys? {
        return adapter.getBrandSafetyInfo(focusedIndex)
    }

    /**
     * first throws NoSuchElementException if no AdItem in the adapter holds this holder. Callers
     * pass holders taken from placed ads.
     */
    private fun findAdItem(adHolder: AdManager.AdHolder): AdItem<*> {
        return adapter.getItemsCopy()
            .filterIsInstance<AdItem<*>>()
            .first { it.getAdHolder() == adHolder }
    }

    /**
     * The ad manager uses this map of adapter position to ad holder, sorted by position in a
     * TreeMap, to see where ads already sit. Non-ad rows are skipped but still count toward the
     * indices.
     */
    private fun getPlacedAds(): TreeMap<Int, AdManager.AdHolder> {
        return adapter.getItemsCopy()
            .mapIndexedNotNull { index, item ->
                val adItem = item as? AdItem<*>
                adItem?.getAdHolder()?.let { adHolder ->
                    index to adHolder
                }
            }
            .toMap(TreeMap())
    }

    /**
     * Dispatches one section fetch event to the adapter, the refresh spinner, the ad state and the
     * action bar. onViewReady routes both live events and replayed existing items through here.
     */
    private fun handleSectionEvent(e: Section.SectionEvent) {
        if (e is Section.SectionEvent.FetchStarted) {
            sectionLoaded = true
            // A fresh fetch as opposed to load-more clears all page state. discardUnseenAds must
            // run before focusedIndex is reset, because it uses the old index to find which ads
            // were never seen.
            if (!e.isLoadMore) {
                adapter.reset()
                adManager.discardUnseenAds(focusedIndex)
                focusedIndex = -1
                adOffset = 0
                recyclerWrapper.getFloatingViewCoordinator().reset()
                adManager.resetWebViewAds()
            }
        } else if (e is Section.SectionEvent.Updated) {
            // Clearing isPendingRefresh on Updated means a queued refresh is handled by this
            // update.
            if (section.isPendingRefresh) {
                section.isPendingRefresh = false
            }
            actionBar?.bindSection(section, parentSection, subsections, showReadMoreButton)
        } else if (e is Section.SectionEvent.Item) {
            // Before the first Loaded event, items are not added one by one. They are taken in
            // bulk from section.items when Finished arrives, and until then only the spinner
            // is shown.
            if (sectionLoaded) {
                e.item.toValidItem()?.let { adapter.addItem(it) }
            } else {
                swipeRefresh.setRefreshing(true)
            }
        } else if (e is Section.SectionEvent.FetchEnded) {
            swipeRefresh.setRefreshing(false)
            if (!sectionLoaded) {
                section.items.forEach {
                    it.toValidItem()?.let { item -> adapter.addItem(item) }
                }
            }
            val firstItem = section.items.firstOrNull()?.toValidItem()
            // The preselected first item opens at most once per model. isEnabled is set before
            // opening, so later FetchEnded events skip this branch.
            if (firstItem != null && firstItem.legacyItem.preselected && !model.isEnabled) {
                model.isEnabled = true
                ItemOpener.openItem(
                    firstItem,
                    section,
                    0,
                    activity = activity,
                    openedFromPreselect = true,
                    navFromView = null,
                    navFrom = model.currentKey
                )
                // Passing 0, 0 turns off the transition animation for the item that was just
                // opened.
                activity.overridePendingTransition(0, 0)
                // A single-item section whose remoteId contains "singleurl" also finishes this
                // activity once the item is open.
                if (section.items.size == 1 && section.remoteId.contains("singleurl")) {
                    activity.finish()
                }
            }
            // Pending items are flushed only when the section reports it has more items.
            if (section.hasMoreItems()) {
                adapter.flushPendingItems()
            }
            if (isActive()) {
                updateAdapterItems(adapter.getItemsCopy())
            }
            // The first five visible entries are cached after every completed fetch, whether or
            // not the page is active.
            cacheFeedItems(adapter.getVisibleEntries(5))
        } else if (e is Section.SectionEvent.Error) {
            swipeRefresh.setRefreshing(false)
        } else if (e is Section.SectionEvent.Relogin) {
            AppPromptManager.reloginService(
                section.service, section.remoteId, e.message, isInHomeCarousel
            )
        }
    }

    /** The items on screen count as seen in the section's usage. */
    private fun trackItemsOnScreen() {
        (model.sectionStates[section] as SectionViewUsageTracker?)?.updateItems(ItemListUtils.feedItems(adapter.getVisibleEntries()), section, model.currentKey)
    }

    /**
     * Replaces the tracker's item list with the full adapter list. The cast throws
     * ClassCastException if the stored state is another type.
     */
    private fun updateAdapterItems(list: List<ListItem>) {
        model.sectionStates[section]?.let { tracker ->
            (tracker as SectionViewUsageTracker).setItems(list, section, model.currentKey)
        }
    }

    private fun notifyMutedSourcesChanged() {
        adapter.restoreOriginalItems()
    }

    // Opens the briefing for Briefing+ users, otherwise the main app
    private fun onBackClicked(bar: SectionActionBar) {
        if (FlipboardManager.instance.isBriefingPlus()) {
            val context = bar.context
            BriefingLauncher.launchBriefing(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            activity.overridePendingTransition(AnimRes.backEnter, AnimRes.backExit)
            activity.finish()
        } else {
            // Otherwise it builds the navigation intent with the same "single_item_back" source,
            // launches it and finishes this activity.
            val intent = activity.createNavigationIntent("single_item_back")
            activity.launchAndFinish(intent)
        }
    }

    private fun tryInsertSimilarArticle(item: FeedItem) {
        item.toValidItem()?.let { validItem ->
            val position = layoutManager.findLastVisibleItemPosition() + 1
            if (position > 0) {
                logger.info("Inserting item at $position.")
                adapter.insertItem(validItem, position)
            }
        }
    }

    private fun fetchAds() {
        // The size is read at call time. Before layout it is 0, and the method returns without
        // requesting any ads.
        val adWidth = recyclerView.width
        val adHeight = recyclerView.height

        if (adWidth <= 0 || adHeight <= 0) {
            return
        }

        // CCPA is checked before GDPR, and either pending check stops the fetch. If both are
        // pending, the first ready event retries, sets the flag again on the other check, and
        // waits for the second.
        if (CcpaConsent.isConsentPending()) {
            val log = AdManager.log
            if (log.isEnabled()) {
                log.debug("%s", "[${section.title}] Waiting for CCPA Consent to fetch ads")
            }
            waitingForConsent = true
            return
        }

        if (GdprConsent.isConsentPending()) {
            val log = AdManager.log
            if (log.isEnabled()) {
                log.debug("%s", "[${section.title}] Waiting for GDPR Consent to fetch ads")
            }
            waitingForConsent = true
            return
        }

        // The sizes are converted from pixels to density-independent units. A width of 1080 at
        // density 2.625 gives 411. Item spacing is subtracted from the height before the
        // conversion.
        adManager.requestAds(
            section,
            section.remoteId,
            (adWidth / activity.resources.displayMetrics.density).toInt(),
            ((adHeight - adapter.itemSpacing) / activity.resources.displayMetrics.density).toInt(),
            focusedIndex,
            adOffset,
            activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
            recyclerWrapper.getFloatingViewCoordinator(),
            this::getBrandSafetyTargetingKeys
        )
    }

    /**
     * The ad manager calls this for each ad it wants shown. The adapter decides whether it fits at
     * the current scroll and focus. If it turns out brand-unsafe, the given lambda asks the
     * manager for a replacement.
     */
    private fun tryToPlaceAd(c: AdManager.AdHolder) {
        if (c.ad in adHelper.dismissedAds) return
        adapter.insertAdIfPossible(
            c,
            scrollPosition,
            focusedIndex,
            recyclerWrapper.getFloatingViewCoordinator(),
            { adManager.replaceBrandUnsafeAd(c, section, recyclerWrapper.getFloatingViewCoordinator()) }
        )
    }

    /**
     * It only refreshes the tracker's item list with the current adapter items; no fetch is
     * started here.
     */
    override fun loadMore() {
        model.sectionStates[section]?.let { tracker ->
            (tracker as SectionViewUsageTracker).setItems(adapter.getItemsCopy(), section, model.currentKey)
        }
    }

    /**
     * On resume, the tracker's full item list, the item cache of the first five visible entries
     * and the seen-item usage are refreshed after the base class resumes.
     */
    override fun resumeLoad() {
        super.resumeLoad()
        updateAdapterItems(adapter.getItemsCopy())
        cacheFeedItems(adapter.getVisibleEntries(5))
        trackItemsOnScreen()
    }

    override fun getItems(): List<FeedItem> {
        return ItemListUtils.feedItems(adapter.getItemsCopy())
    }

    /**
     * All subscriptions below are added to disposables, and most of them are bound to a view, so
     * the base class's lifecycle decides when they end. It must run after init, because it uses
     * recyclerView and swipeRefresh.
     */
    override fun onViewReady(bundle: Bundle?) {
        super.onViewReady(bundle)
        recyclerWrapper.attach()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Work on scroll stop happens only when the page is active. It caches and tracks
                // what is visible and saves the first visible item's id in model.sectionTitles,
                // which onViewReady later uses to restore the position.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive()) {
                    cacheFeedItems(adapter.getVisibleEntries(5))
                    trackItemsOnScreen()
                    val position = adapter.getFirstVisibleItem()
                    // If there is no first visible item, the saved entry is removed, so the next
                    // onViewReady refreshes and does not restore.
                    position?.id?.let { model.sectionTitles[section] = it } ?: model.sectionTitles.remove(section)

                    if (position != null) {
                        if (logger.isEnabled()) {
                            logger.debug("%s", "[${section.title}] save position at item: ${position.id} - ${position.legacyItem.title}")
                        }
                        RecyclerViewHelper.visibleHolders(recyclerView).forEach { holder ->
                            if (holder is ScrollAwareViewHolder) {
                                holder.onScrollIdle()
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls that reveal a new last item past focusedIndex go on to
                // account for ads and request more.
                if (dy <= 0) return

                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                if (lastVisibleItemPosition <= focusedIndex) return

                // Ads placed between the old focusedIndex and the new last visible position count
                // as placed now, with the upper bound included.
                val adsToInsert = adManager.getPlacedAdsInRange(focusedIndex, false, lastVisibleItemPosition, true)

                for (adHolder in adsToInsert.values) {
                    val adResponse = adHolder.ad

                    (model.sectionStates[section] as SectionViewUsageTracker?)?.countAdPlacement()

                    // An unfilled "no-ad" slot still counts as a placement, and its impression is
                    // logged as SKIPPED.
                    val isAdUnfilled = adResponse.ad_type == "no-ad"
                    if (isAdUnfilled) {
                        adManager.logImpression(
                            adResponse,
                            adResponse.impression_tracking_urls,
                            AdManager.PlacementEvent.SKIPPED
                        )
                    }

                    val adItem = findAdItem(adHolder)
                    val index = getAdIndex(adItem)
                    val drift = adItem.extraItemsBeforeAd

                    adResponse.placementIndex = index
                    adResponse.sectionId = section.remoteId

                    // The ad's position is passed 1-based minus one, together with the filtered
                    // index from getAdIndex and the drift from extraItemsBeforeAd.
                    AdUsageTracker.trackPlacement(section, index, adHolder.ad.position - 1, drift, adHolder.ad)

                    if (logger.isEnabled()) {
                        logger.debug("%s", "Ad placement usage event: Ad ${adResponse.position - 1} at index $index, minPagesBeforeShown: ${adResponse.min_items_before_shown}, drift: $drift")
                    }
                }

                // adOffset restarts at the last ad placed in this scroll; the map's last key is
                // taken as that ad's position.
                val lastAdPosition = adsToInsert.keys.lastOrNull() ?: -1
                if (lastAdPosition > -1) {
                    adOffset = 0
                }

                // Only items past both the last placed ad and the old focus are counted. Example:
                // focusedIndex 4, last visible 9 and an ad at 6 count items 7 to 9. With no ad
                // they count items 5 to 9. The start is capped at the last visible position, so
                // the range is never empty.
                val items = adapter.getItemsCopy().subList(
                    (Math.max(lastAdPosition, focusedIndex) + 1).coerceAtMost(lastVisibleItemPosition),
                    lastVisibleItemPosition + 1
                )
                adOffset += ItemListUtils.countItems(items)
                // The focus moves to the last visible position before fetchAds, so the request
                // carries the new index.
                focusedIndex = lastVisibleItemPosition

                fetchAds()
            }
        })

        disposables.add(
            ViewContextUtils
                .bindToView(
                    ActivityEvents.events
                        .filter { it is ActivityEvents.AppStateEvent.Foregrounded || it is ActivityEvents.AppStateEvent.Background }
                        .doOnNext {
                            (model.sectionStates[section] as SectionViewUsageTracker?)?.let { tracker ->
                                if (tracker.isTracking()) {
                                    trackItemsOnScreen()
                                    tracker.trackAppState(section, navFrom)
                                }
                            }
                            // On foreground and background alike, ads past the focus that were
                            // never seen are dropped from the ad manager and the adapter.
                            adapter.removeItems(adManager.discardUnseenAds(focusedIndex))
                        },
                    recyclerView
                )
                .subscribe()
        )

        disposables.add(
            ViewContextUtils
                .bindToView(
                    ObservableUtils
                        .applySchedulers(User.eventBus.events())
                        .doOnNext {
                            // Item edits and deletions made elsewhere in the app are applied to
                            // this feed by item id.
                            when (it) {
                                is User.ItemUpdated -> adapter.replaceItem(it.itemId, it.item)
                                is User.ItemRemoved -> adapter.removeItem(it.itemId)
                            }
                        },
                    snackbarAnchor
                )
                .subscribeWith(ErrorHandler())
        )

        disposables.add(
            ViewContextUtils
                .bindToView(
                    ObservableUtils
                        .applySchedulers(
                            User.eventBus.events()
                                .filter { it is FollowingChanged }
                                .map { it as FollowingChanged }
                        )
                        .doOnNext {
                            // The follow state is refreshed only when the changed section matches
                            // the one the action bar shows, the parent if any.
                            val targetSection = parentSection ?: section
                            if (targetSection.remoteId == it.section.remoteId) {
                                actionBar?.refreshFollowState(targetSection)
                            }
                        },
                    snackbarAnchor
                )
                .subscribeWith(ErrorHandler())
        )

        disposables.add(
            ViewContextUtils
                .bindToView(
                    ObservableUtils
                        .applySchedulers(section.itemEventBus.events())
                        .doOnNext { sectionEvent ->
                            if (sectionEvent is Section.SectionEvent.FetchStarted) {
                                // A new fetch forgets the saved scroll item, so a later restore
                                // does not jump to a stale position.
                                model.sectionTitles.remove(section)
                            }
                            handleSectionEvent(sectionEvent)
                        }
                        .doOnError {
                            // On a stream error the spinner stops, a load error message is shown
                            // and a non-fatal report is logged.
                            swipeRefresh.setRefreshing(false)
                            DebugLog.showMessage(snackbarAnchor, activity, AppStrings.loadError, -1)
                            CrashReporter.logNonFatal(it, "Error occurred during NGL feed processing")
                        },
                    snackbarAnchor
                )
                .subscribeWith(ErrorHandler())
        )

        val title = model.sectionTitles[section]
        // With no saved item, a non-synthetic section starts a refresh, and the spinner shows
        // whatever refreshSection returns. Otherwise the existing items are replayed through
        // handleSectionEvent without a new fetch.
        if (title == null && !section.isSynthetic) {
            swipeRefresh.setRefreshing(FeedUpdater.refreshSection(section, false, true))
        } else {
            if (logger.isEnabled()) {
                logger.debug("%s", "[${section.title}] try restore position at item: $title")
            }

            val disposable = ObservableUtils
                .applySchedulers(section.existingItems)
                .doOnNext { sectionEvent ->
                    handleSectionEvent(sectionEvent)
                    // The saved item is looked up only once the replay reaches FetchEnded, when
                    // all items are in the adapter. For synthetic sections with no saved title, no
                    // scroll happens.
                    if (title != null && sectionEvent is Section.SectionEvent.FetchEnded) {
                        val index = adapter.indexOfItem(title)
                        if (logger.isEnabled()) {
                            logger.debug("%s", "[${section.title}] item found; restoring position to: $title")
                        }
                        recyclerView.scrollToPosition(index)
                    }
                }

            disposables.add(
                ViewContextUtils
                    .bindToView(disposable, snackbarAnchor)
                    .subscribeWith(ErrorHandler())
            )
        }

        disposables.add(
            ObservableUtils
                .applyMainScheduler(CcpaConsent.consentReadyBus.events())
                .doOnNext {
                    // The flag makes a consent-ready event trigger only the one fetch that was
                    // held back, and no extra fetches at other times.
                    if (waitingForConsent) {
                        val log = AdManager.log
                        if (log.isEnabled()) {
                            log.debug("%s", "[${section.title}] consent ready is called, fetch an Ad")
                        }
                        waitingForConsent = false
                        fetchAds()
                    }
                }
                .doOnError {
                    CrashReporter.logNonFatal(it, null as String?)
                }
                .subscribe()
        )

        disposables.add(
            ObservableUtils
                .applyMainScheduler(GdprConsent.consentReadyBus.events())
                .doOnNext {
                    if (waitingForConsent) {
                        val log = AdManager.log
                        if (log.isEnabled()) {
                            log.debug("%s", "[${section.title}] GDPR consent ready is called, fetch an Ad")
                        }
                        waitingForConsent = false
                        fetchAds()
                    }
                }
                .doOnError {
                    CrashReporter.logNonFatal(it, null as String?)
                }
                .subscribe()
        )
    }

    override fun setActive(active: Boolean, animate: Boolean) {
        // Visible items are recorded before the base class deactivates the page. The active flag
        // is then passed on to cancel or keep a pending similar-article insertion.
        if (!active) trackItemsOnScreen()
        super.setActive(active, animate)
        navBarHelper.getSimilarArticleHandler()?.cancelSimilarInsertion(active)
    }

    override fun onDestroy() {
        // Unseen ads are discarded using the current focus before the manager is destroyed.
        adManager.discardUnseenAds(focusedIndex)
        adManager.destroy()
        super.onDestroy()
    }

    /**
     * Snackbars and view-bound subscriptions attach to the outer root, which is the tablet frame
     * when one exists.
     */
    override val snackbarAnchor: View
        get() = rootView

    override fun createSectionState(): SectionViewUsageTracker {
        return usageTracker
    }
}
