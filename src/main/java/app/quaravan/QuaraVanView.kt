package app.quaravan

import feed.adapter.SectionView
import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.experiments.NglExperiment
import app.ads2.SectionScroller
import flipboard.activities.FlipboardActivity
import flipboard.gui.PullToRefreshView
import flipboard.gui.section.FlipSectionView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import app.ads.CrashReporter
import app.ads.DebugLog
import app.ads.SectionState
import util.bindTo
import observers.ErrorHandler
import io.reactivex.subjects.PublishSubject
import app.res.R
import usage.AdUsageTracker
import util.ColorUtils
import util.ObservableUtils

/**
 * Shows one section page at a time inside sectionContainer. Tabbed sections get a SectionView, and
 * the others get a FlipSectionView wrapped in a PullToRefreshView. Every SectionScroller call is
 * passed on to whichever page is current.
 */
class QuaraVanView(
        private val activity: FlipboardActivity,
        private val model: SectionState,
        private val section: Section,
        private val navFrom: String,
        private val navFromSection: Section? = null,
        private val navFromItem: FeedItem? = null,
        private val navFromFilter: UsageEvent.Filter? = null,
        private val launchedFromOtherApp: Boolean,
        private val isInHomeCarousel: Boolean,
        private val openSocialCard: Boolean = false,
        private val topOffset: Int,
        private val enabledpadPageFlipOnFirstPage: Boolean,
        private val onFlipOpenStateChanged: ((Boolean) -> Unit)? = null) : SectionScroller {
    @SuppressLint("InflateParams")
    private val contentView: ViewGroup = LayoutInflater.from(activity).inflate(R.layout.topic_space_view, null) as ViewGroup
    private val sectionContainer: ViewGroup = contentView.findViewById(R.id.topic_space_section_container)
    private val subsectionsBar: TopicSpaceSubsectionsBar = contentView.findViewById(R.id.view_pager_subsections)
    private val loadingView: ProgressBar = contentView.findViewById(R.id.topic_space_loading)
    /**
     * One holder is passed to every page built by showSection and to
     * subsectionsBar.setSubsections, so they all share it even as pages are swapped.
     */
    private val stateHolder: ParcelState = ParcelState()
    /**
     * This stays null until the first showSection; while it is null, the forwarding overrides do
     * nothing or return defaults.
     */
    private var currentPage: SectionScroller? = null
    /**
     * showSection compares against this with != and rebuilds the page only when the requested
     * section differs.
     */
    private var currentSection: Section? = null
    /**
     * Holds the last flag given to setActive, so a page built later by showSection starts in the
     * same active state.
     */
    private var refreshing = false
    /**
     * Kept between minus the bar height and 0; it is reset to 0 whenever a tabbed page replaces
     * the current one.
     */
    private var translationOffset = 0f

    /**
     * Read once at construction; isEnabled() returns this fixed value.
     */
    private val tabletLayout: Boolean = NglExperiment.shouldStartInNgl

    /**
     * In the home carousel the bar drops its underline and gets an extra top margin. The header is
     * shown only for a topic section in the carousel.
     */
    init {
        subsectionsBar.showUnderline = !isInHomeCarousel
        if (isInHomeCarousel) {
            val layoutParams = subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = activity.resources.getDimensionPixelSize(R.dimen.topic_space_subnav_tab_top_margin)
            subsectionsBar.layoutParams = layoutParams
        }
        // Tints the indeterminate spinner with the accent colour.
        loadingView.indeterminateDrawable.setColorFilter(ColorUtils.getColor(activity, R.color.accent), PorterDuff.Mode.SRC_IN)
        subsectionsBar.isHeaderViewVisible = isInHomeCarousel && section.isTopic
    }

    // Slides the subsections bar up out of view as the page scrolls, and back down again
    private val pageScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Positive dy pushes the bar up, and the offset is clamped to the bar height. With a
            // 120 px bar: offset 0 and dy 50 gives -50; another dy 100 gives -150, clamped to
            // -120; then dy -30 gives -90.
            translationOffset = (translationOffset - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
            subsectionsBar.translationY = translationOffset
        }
    }

    /**
     * Only flips that start or end on page 0 are reported. Going to page 0 reports open unless the
     * snapped progress is 1; leaving page 0 reports open unless it is 0. For example, fromIndex 1,
     * toIndex 0, progress 0.9995 snaps to 1.0 and reports false, and a flip from 2 to 3 reports
     * nothing.
     */
    private fun onFlipProgressChanged(progress: Float, fromIndex: Int, toIndex: Int) {
        val closedProgressThreshold = 0.001
        val openProgressThreshold = 0.999
        // Progress very close to either end counts as that end
        val lastPageOpenProgress = if (progress < closedProgressThreshold) {
            0.0f
        } else if (progress > openProgressThreshold) {
            1.0f
        } else {
            progress
        }
        if (toIndex == 0) {
            onFlipOpenStateChanged?.invoke(lastPageOpenProgress != 1.0f)
        } else if (fromIndex == 0) {
            onFlipOpenStateChanged?.invoke(lastPageOpenProgress != 0.0f)
        }
    }

    /**
     * A selection of page 0 that the user did not make always reports the closed state.
     */
    private fun onPageSelected(page: Int, fromUser: Boolean) {
        if (!fromUser && page == 0) {
            onFlipOpenStateChanged?.invoke(false)
        }
        // Past the first page the activity gets the current flip view. On page 0 it gets null unless
        // flipping on the first page is enabled, so touches there are not routed to the flip view.
        if (page > 0 || enabledpadPageFlipOnFirstPage) {
            activity.setFlipView((currentPage as? FlipSectionView)?.flipView)
        } else {
            activity.setFlipView(null)
        }
    }

    /**
     * The old page is deactivated, destroyed and removed first, then the new page is built,
     * subscribed to errors, added and activated. currentPage still points at the old page while
     * the new one is built, which is what lets the old listeners be detached. A repeated section
     * is not rebuilt; at most the resume snackbar is shown.
     */
    private fun showSection(newSection: Section, includeSection: Boolean, subtab: Boolean, tabbed: Boolean, bundle: Bundle?, subsections: List<ValidSectionLink>?) {
        if (currentSection != newSection) {
            currentSection = newSection
            sectionContainer.removeAllViews()
            currentPage?.setActive(false, false)
            currentPage?.onDestroy()

            // The pair's first view is what goes into sectionContainer, and the second becomes
            // currentPage.
            val (sectionView: View, sectionScroller: SectionScroller) = if (tabbed) {
                // When the bar or header is showing, the scroll listener is taken off the old page
                // and the bar slides back to 0 over 200 ms, so the new page starts with the bar
                // fully visible.
                if (subsectionsBar.isSubsectionBarShown() || subsectionsBar.isHeaderShown()) {
                    (currentPage as? SectionView)?.removeScrollListener(pageScrollListener)
                    translationOffset = 0f
                    subsectionsBar.animate().translationY(0f).setDuration(200L).start()
                }
                // The page is given the bar's current height, so it must be laid out first;
                // onSectionsUpdated waits for layout for this reason. Picking a subsection clears
                // this section's title entry and then opens the subsection as a tabbed page.
                val sectionView = SectionView(
                    activity,
                    model,
                    newSection,
                    if (subtab) "subtab" else navFrom,
                    launchedFromOtherApp,
                    isInHomeCarousel,
                    subsectionsBar.height,
                    { subsection ->
                        model.sectionTitles.remove(newSection)
                        showSection(FlipboardManager.instance.user.getSectionByLink(subsection), true, true, true, null, subsections)
                    },
                    if (includeSection) {
                        section
                    } else {
                        null
                    },
                    subsections,
                    stateHolder,
                    navFromSection,
                    navFromItem,
                    navFromFilter = navFromFilter
                )
                // Tabbed pages never receive the saved bundle, so only flip pages restore state.
                sectionView.onViewReady(null)
                // The bar only follows scrolling while it or its header is showing.
                if (subsectionsBar.isSubsectionBarShown() || subsectionsBar.isHeaderShown()) {
                    sectionView.addScrollListener(pageScrollListener)
                }

                // The snackbar anchor, not the SectionView itself, is what gets added to the
                // container.
                sectionView.snackbarAnchor to sectionView
            } else {
                // Detach this view's listeners from the page being replaced
                val flipSectionView = currentPage as? FlipSectionView
                // If the old page is a SectionView or null, the cast fails and nothing is
                // detached.
                flipSectionView?.flipView?.apply {
                    removeFlipProgressListener(this@QuaraVanView::onFlipProgressChanged)
                    removePageSelectedListener(this@QuaraVanView::onPageSelected)
                }
                // Picking a subsection here opens it as another flip page (tabbed = false),
                // keeping the same subsections list.
                val sectionView = FlipSectionView(
                    if (subtab) "subtab" else navFrom,
                    if (includeSection) {
                        section
                    } else {
                        null
                    },
                    navFromSection,
                    navFromItem,
                    navFromFilter,
                    true,
                    newSection,
                    subsections,
                    stateHolder,
                    { selectedSubsection ->
                        showSection(FlipboardManager.instance.user.getSectionByLink(selectedSubsection), true, true, false, null, subsections)
                    },
                    !isInHomeCarousel && !FlipboardManager.instance.user.isReadOnly,
                    FlipboardManager.instance.isTablet && !newSection.isPrivate,
                    launchedFromOtherApp,
                    isInHomeCarousel || includeSection,
                    isInHomeCarousel,
                    openSocialCard,
                    false,
                    { activity }
                )
                // These are the same function references that the next rebuild removes from this
                // flip view.
                sectionView.flipView.apply {
                    addFlipProgressListener(this@QuaraVanView::onFlipProgressChanged)
                    addPageSelectedListener(this@QuaraVanView::onPageSelected)
                    setBlockParentTouchesAfterFirstPage(true)
                }
                // Only the flip page receives the restoration bundle passed in by onViewReady or
                // loadDefaultSection.
                sectionView.onViewReady(bundle)
                // With first-page flipping enabled, the activity gets the flip view at once
                // instead of waiting for onPageSelected.
                if (enabledpadPageFlipOnFirstPage) {
                    activity.setFlipView(sectionView.flipView)
                }
                val refreshView = PullToRefreshView(activity)
                // The refresh spinner travels from topOffset down to topOffset plus the
                // pull-to-refresh height.
                refreshView.setProgressViewOffset(false, topOffset, topOffset + activity.resources.getDimensionPixelOffset(R.dimen.content_drawer_pull_to_refresh_height))
                refreshView.setColorSchemeResources(R.color.accent)
                refreshView.setOnRefreshListener {
                    onRefresh(newSection, refreshView)
                }
                // The PullToRefreshView wraps the flip content and is itself what goes into the
                // container.
                refreshView.addView(sectionView.contentView)

                // The spinner follows fetch events tied to refreshView through bindTo, and
                // load-more events are filtered out so paging does not show it.
                ObservableUtils.applySchedulers(newSection.itemEventBus.events().bindTo(refreshView)
                        .filter { e -> isNotLoadMore(e) })
                        .doOnNext { e -> onRefreshState(refreshView, e) }
                        .subscribe(ErrorHandler())

                refreshView to sectionView
            }

            // Both kinds of page share this error subscription, which is tied to the view being
            // added.
            newSection.itemEventBus.events().bindTo(sectionView)
                    .filter { it is Section.SectionEvent.Error }
                    .map { it as Section.SectionEvent.Error }
                    .doOnNext { onSectionError(sectionView, it) }
                    .subscribe(ErrorHandler())

            sectionContainer.addView(sectionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The second argument is always false when a page is first activated here.
            sectionScroller.setActive(refreshing, false)
            currentPage = sectionScroller
        } else {
            // Re-selecting the current section while scrolled down offers the resume snackbar
            // instead of rebuilding.
            if (!isAtTop()) {
                showResumeSnackbar()
            }
        }
    }

    /**
     * A reload usage event with target pull_down is submitted before the refresh is requested. If
     * refreshSection returns false, the spinner is stopped here; otherwise onRefreshState stops it
     * on FetchEnded or Error.
     */
    private fun onRefresh(section: Section, view: PullToRefreshView) {
        val event = AdUsageTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, section)
        event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
        event.submit()

        if (!FeedUpdater.refreshSection(section, false, section.isTabbed)) {
            view.isRefreshing = false
        }
    }

    /**
     * Lets only non-paging events reach onRefreshState.
     */
    private fun isNotLoadMore(e: Section.SectionEvent): Boolean {
        return !e.isLoadMore
    }

    /**
     * Every other event type leaves the spinner as it is.
     */
    private fun onRefreshState(pullToRefreshView: PullToRefreshView, e: Section.SectionEvent) {
        when (e) {
            is Section.SectionEvent.FetchStarted -> {
                pullToRefreshView.isRefreshing = true
            }
            is Section.SectionEvent.FetchEnded, is Section.SectionEvent.Error -> {
                pullToRefreshView.isRefreshing = false
            }
            else -> {}
        }
    }

    /**
     * The load error message is shown on the given view, and the throwable is logged as non-fatal
     * only when one is present.
     */
    private fun onSectionError(contentView: View, error: Section.SectionEvent.Error) {
        DebugLog.showMessage(contentView, activity, R.string.load_error_message, -1)
        error.throwable?.let { CrashReporter.logNonFatal(it, "Error occurred during feed processing") }
    }

    /**
     * Used when no tab subsections exist or no fetch was started. It hides the subsection bar and
     * shows the root section itself, with includeSection false and the caller's bundle.
     */
    private fun loadDefaultSection(bundle: Bundle?) {
        subsectionsBar.isSubsectionBarVisible = false
        subsectionsBar.isHeaderViewVisible = section.isTopic && section.isTabbed
        showSection(section, false, false, section.isTabbed, bundle, null)
    }

    /**
     * The spinner is hidden and also removed from the layout, so it takes no space afterwards.
     */
    private fun hideLoading() {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)
    }

    /**
     * Subsections come from the first returned section's first sidebar group with a "tabs" hint,
     * and items that map to null are dropped. The first valid link is shown initially. There are
     * three branches: the tabbed carousel with the bar, tabbed pages without the bar that receive
     * the list, or flip pages with both the bar and the header hidden.
     */
    private fun onSectionsUpdated(bundle: Bundle?, updateFeedSections: List<Section>) {
        val abstractSectionGroups = updateFeedSections.getOrNull(0)?.sidebarGroups
        // Subsections come from the first sidebar group rendered as tabs
        var subsections = abstractSectionGroups?.find { sidebarGroup ->
            sidebarGroup.renderHints.any { hint -> hint.type == "tabs" }
        }?.items?.mapNotNullTo(ArrayList()) { item -> item.toValidSectionLink() }
        // This covers an empty result, a missing group and a group whose items all fail to map.
        if (subsections == null || subsections.isEmpty()) {
            loadDefaultSection(bundle)
            return
        }
        val initialSelectedSubsection = subsections[0]
        if (AppConfig.getConfig().forceNglForTopicSpaces || isEnabled()) {
            if (isInHomeCarousel) {
                // In the carousel the bar drives tab selection, so pages get null subsections.
                subsectionsBar.setSubsections(subsections, initialSelectedSubsection.remoteId, stateHolder) { selectedSubsection ->
                    showSection(FlipboardManager.instance.user.getSectionByLink(selectedSubsection), true, true, true, null, null)
                }
                // showSection reads the bar height, so it waits for a layout pass when the bar has
                // not been laid out yet.
                if (ViewCompat.isLaidOut(subsectionsBar) && !subsectionsBar.isLayoutRequested) {
                    showSection(FlipboardManager.instance.user.getSectionByLink(initialSelectedSubsection), true, false, true, null, null)
                } else {
                    subsectionsBar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            // The listener removes itself, so the initial subsection is shown only
                            // once.
                            view.removeOnLayoutChangeListener(this)
                            showSection(FlipboardManager.instance.user.getSectionByLink(initialSelectedSubsection), true, false, true, null, null)
                        }
                    })
                }
            } else {
                subsectionsBar.isSubsectionBarVisible = false
                showSection(FlipboardManager.instance.user.getSectionByLink(initialSelectedSubsection), true, false, true, null, subsections)
            }
        } else {
            subsectionsBar.isSubsectionBarVisible = false
            subsectionsBar.isHeaderViewVisible = false
            showSection(FlipboardManager.instance.user.getSectionByLink(initialSelectedSubsection), true, false, false, null, subsections)
        }
    }

    /**
     * Returns null when no page exists yet.
     */
    override fun saveState(): Bundle? {
        return currentPage?.saveState()
    }

    override fun isAtTop(): Boolean {
        // Counts as at the top when no page exists.
        return currentPage?.isAtTop() ?: true
    }

    override fun isEnabled(): Boolean {
        return tabletLayout
    }

    override fun getSection(): Section? {
        return currentSection
    }

    override fun scrollTo(position: Int) {
        currentPage?.scrollTo(position)
    }

    override fun getItems(): List<FeedItem?>? {
        return currentPage?.getItems()
    }

    override fun showResumeSnackbar() {
        currentPage?.showResumeSnackbar()
    }

    /**
     * The subject is subscribed before the refresh is requested, so no update is missed, and the
     * spinner is hidden when the stream finishes. With no bundle, a fetch is attempted. If none
     * was started, or state is being restored, the default section is shown directly.
     */
    override fun onViewReady(bundle: Bundle?) {
        val updateFeedSubject = PublishSubject.create<List<Section>>().toSerialized()
        var loading = false

        ObservableUtils.applySchedulers(updateFeedSubject.bindTo(activity))
                .doOnNext { updateFeedSections -> onSectionsUpdated(bundle, updateFeedSections) }
                .doFinally { hideLoading() }
                .subscribe(ErrorHandler())

        if (bundle == null) {
            loading = FeedUpdater.refreshSections(listOf(section), false, section.isTabbed, 0, updateFeedObserver = updateFeedSubject, activityToBindTo = activity)
        } else {
            // When restoring, no fetch is requested and the spinner is hidden right away.
            loadingView.visibility = View.GONE
        }

        if (!loading) {
            loadDefaultSection(bundle)
        }
    }

    override fun setActive(active: Boolean, z: Boolean) {
        // The flag is stored even when there is no page, so the next page built picks it up.
        refreshing = active
        currentPage?.setActive(active, z)
    }

    override fun onBackground() {
        currentPage?.onBackground()
    }

    override fun onDestroy() {
        // Only the current page is destroyed; earlier pages were already destroyed by showSection.
        currentPage?.onDestroy()
    }

    /**
     * A mutable holder for one Parcelable, shared by reference between the pages and the
     * subsections bar.
     */
    class ParcelState {
        private var state: Parcelable? = null

        fun getState(): Parcelable? = state
        fun setState(state: Parcelable?) {
            this.state = state
        }
    }

    /**
     * Returns the root view that the caller must attach.
     */
    fun getContentView() = contentView
}
