/*
 * Shows one feed section full-screen. onCreate looks up the section from the intent's id and then
 * does one of two things: a saved or child section is shown at once, while any other section is
 * refreshed first and shown after an Updated or FetchEnded event. showSectionView picks
 * QuaraVanView or FlipSectionView as the presenter, attaches its root view and hands it any saved
 * state. Lifecycle callbacks then pass activation, backgrounding and destruction on to that
 * presenter. The activity finishes itself when the activity event bus reports a UserOnlyRequest or
 * a FeedResponse for this section id.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import consent.GdprConsent
import app.res.R
import util.ColorUtils
import util.observeOnMain
import flipboard.gui.bindView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.FlipSectionView
import flipboard.gui.section.handleInvite
import flipboard.gui.section.ItemDetailNavigator
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.ActivityEvents
import flipboard.service.FeedResponse
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserOnlyRequest
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.disposables.Disposable
import observers.ErrorHandler
import app.ads2.SectionScroller
import app.quaravan.QuaraVanView
import app.ads.SectionState
import util.bindTo
import app.account.ActivityStateViewModel
import app.ads2.SectionMenuHelper

class SectionActivity : FlipboardActivity() {
    private lateinit var section: Section
    private var mockHomeCarousel = false
    /**
     * Set in onStop and checked in onStart, so presenter.onBackground runs once on each return
     * from the stopped state, not on the first start.
     */
    private var wasStopped = false
    private var presenter: SectionScroller? = null
    /**
     * True when onResume ran before any presenter existed; showSectionView consumes it and
     * activates the new presenter, and onPause clears it so a paused screen is not activated.
     */
    private var resumePending: Boolean = false
    private val contentView: ViewGroup by bindView(R.id.section_content)
    private val loadingView: ProgressBar by bindView(R.id.section_loading)
    /**
     * Disposed and cleared each time showSectionView runs, so the item-event subscription stops
     * once the view is built and later Updated events do not build it again.
     */
    private val sectionSubscriptions: MutableList<Disposable> = mutableListOf()
    /**
     * Kept until onDestroy, unlike sectionSubscriptions.
     */
    private val disposables: MutableList<Disposable> = mutableListOf()

    /**
     * Obtained through ViewModelProvider, so source and isEnabled survive configuration changes of
     * this activity.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(SectionViewModel::class.java) }

    /**
     * Serves as the SectionState passed to QuaraVanView; currentKey is the navigation source, and
     * sectionTitles and sectionFlags expose the private maps.
     */
    class SectionViewModel : ActivityStateViewModel(), SectionState {
        var source = "unknown"
        private var flags: MutableMap<Section, Boolean> = mutableMapOf()
        private var names: MutableMap<Section, String> = mutableMapOf()
        /**
         * Set once a preselected single-URL item has been opened, so restoreSection opens it at
         * most once for this view model.
         */
        override var isEnabled = false

        override val currentKey: String get() = source

        override val sectionStates: MutableMap<Section, SectionViewUsageTracker> = mutableMapOf()

        override val sectionTitles: MutableMap<Section, String> get() = names

        override val sectionFlags: MutableMap<Section, Boolean> get() = flags

    }

    /**
     * A plain substring test on remoteId; any id containing the text counts.
     */
    private fun isSingleUrl() = section.remoteId.contains("singleurl")

    /**
     * Hides and removes the spinner, ends pending section subscriptions, builds the presenter and
     * attaches its root view to section_container.
     */
    private fun showSectionView(section: Section, source: String, savedInstanceState: Bundle?) {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)

        sectionSubscriptions.forEach { it.dispose() }
        sectionSubscriptions.clear()

        // Null when the extra is absent or the user has no such section; navFromItem is then null
        // as well.
        val navFromSection = intent.getStringExtra("extra_nav_from_section_id")?.let { FlipboardManager.instance.user.findSection(it) }
        val navFromItem = navFromSection?.findItemById(intent.getStringExtra("extra_nav_from_item_id"))
        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        val openSocialCard = intent.getBooleanExtra("extra_open_social_card", false)
        // True if any one of the three conditions holds; for example, when launchedByFlipboard is
        // true and both other flags are false, it is false.
        val showFirstUseTutorial = openedFromSeneca || launchedFromSamsung || !launchedByFlipboard
        val filter = intent.getSerializableExtra("flipboard_filter") as UsageEvent.Filter?
        val rootView: View
        // Tablet layouts and remote sections use QuaraVanView; every other case uses the
        // flip-based FlipSectionView.
        if (FlipboardManager.instance.isTablet || section.isRemote()) {
            // The QuaraVanView object is both the presenter and the source of the root view.
            QuaraVanView(this, viewModel, section, source, navFromSection, navFromItem, filter, showFirstUseTutorial, mockHomeCarousel, openSocialCard, resources.getDimensionPixelSize(R.dimen.section_top_offset), true).let {
                rootView = it.getContentView()
                presenter = it
            }
        } else {
            // Viewport reporting is turned on only for logged-in users, and the section shows as
            // home unless it is a saved section.
            val hasViewportReporting = FlipboardManager.instance.isLoggedIn
            val displayAsHome = !section.isSaved
            val isHomeCarouselEnabled = mockHomeCarousel
            // The trailing lambda supplies this activity to the view.
            val sf = FlipSectionView(source, navFromSection = navFromSection, navFromItem = navFromItem, filter = filter, showActionBar = true, section = section, hasViewportReporting = hasViewportReporting, displayAsHome = displayAsHome, showFirstUseTutorial = showFirstUseTutorial, isHomeTab = false, isHomeCarouselEnabled = isHomeCarouselEnabled, openSocialCard = openSocialCard, isStandalone = true) { this }
            // Only the flip-based path registers a flip view with the activity.
            setFlipView(sf.flipView)
            rootView = sf.rootView
            presenter = sf
        }
        findViewById<ViewGroup>(R.id.section_container).addView(rootView)
        // Only community-group sections get the group toolbar.
        if (section.isCommunityGroup) showGroupToolbar(source)
        // Gets the bundle that onSaveInstanceState stored under "section_presenter", or null on a
        // first launch or when the list was at its top.
        presenter?.onViewReady(savedInstanceState?.getBundle("section_presenter"))

        // Finishes an activation that onResume had to defer.
        if (resumePending) {
            resumePending = false
            presenter?.setActive(active = true, animate = true)
        }
    }

    /** A community group's screen: the toolbar's chip joins or leaves the group, its menu opens the members. */
    private fun showGroupToolbar(navFrom: String) {
        // The visibility check returns early if the toolbar is already shown, so a second call
        // adds no duplicate members menu item.
        val toolbar = getToolbar()
        if (toolbar.visibility == View.VISIBLE) return
        toolbar.visibility = View.VISIBLE
        toolbar.showFeedChip(section, navFrom)
        toolbar.menu.add(R.string.community_group_all_members).setOnMenuItemClickListener { SectionMenuHelper.showMembersSheet(this, section, navFrom); true }
    }

    /**
     * A single-URL section whose first item is valid and preselected skips the section screen: it
     * opens the item and finishes without a transition. Every other case shows the section view.
     */
    private fun restoreSection(savedInstanceState: Bundle?) {
        if (!isSingleUrl()) {
            viewModel.let { showSectionView(section, it.currentKey, savedInstanceState) }
        } else {
            val item = section.items.firstOrNull()?.toValidItem()
            // Example: a first item that is preselected, with isEnabled false, opens the item;
            // after that isEnabled is true, so a later call falls through to showSectionView.
            if (item != null && item.legacyItem.preselected && !viewModel.isEnabled) {
                viewModel.isEnabled = true
                ItemOpener.open(item, section, unreadCount = 0, activity = this, launchedByRemote = true, anchorView = null, source = viewModel.currentKey)
                overridePendingTransition(0, 0)
                finish()
            } else {
                showSectionView(section, viewModel.currentKey, savedInstanceState)
            }
        }
    }

    override fun getReportSection() = section

    override fun onCreate(savedInstanceState: Bundle?) {
        // Even an activity that is already finishing must call super.onCreate; it passes null and
        // skips all setup.
        if (isFinishing || finishing) {
            super.onCreate(null)
            return
        }
        val intent = intent
        val source = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // A missing section id throws here instead of failing later.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        this.section = FlipboardManager.instance.user.getSectionById(sectionId)
        super.onCreate(savedInstanceState)

        // Both the intent flag and the HOME_CAROUSEL navigation type are needed; either one alone
        // leaves it false.
        mockHomeCarousel = intent.getBooleanExtra("mock_home_carousel", false) && (FlipboardManager.instance.navigationType == FlipboardManager.NavigationType.HOME_CAROUSEL)
        viewModel.source = source
        setBottomSheetEnabled(true)
        setContentView(R.layout.section_activity)
        loadingView.indeterminateDrawable.setColorFilter(ColorUtils.getColor(this, R.color.progress_tint), PorterDuff.Mode.SRC_IN)
        // The disposable is kept until onDestroy.
        disposables.add(ItemDetailNavigator.attach(this, contentView))
        // Only AcceptInvite actions are handled; every other section change passes through unused.
        val sectionSd = section.sectionChangedObservable.observeOnMain().doOnNext {
            if (it is Section.SectionAction.AcceptInvite) {
                handleInvite(this@SectionActivity, section, it.invite)
            }
        }

        disposables.add(sectionSd.bindTo(this).subscribeWith(ErrorHandler()))

        // Saved sections and sections with a parent are shown at once; any other section waits for
        // its refresh to report Updated or FetchEnded.
        if (section.parent != null || section.isSaved) {
            restoreSection(savedInstanceState)
        } else {
            val sd = section.itemEventBus.events().observeOnMain().doOnNext { sectionEvent ->
                when (sectionEvent) {
                    is Section.SectionEvent.Updated -> restoreSection(savedInstanceState)
                    is Section.SectionEvent.FetchEnded -> restoreSection(savedInstanceState)
                    else -> {}
                }
            }.bindTo(this)
                    .subscribeWith(ErrorHandler())
            sectionSubscriptions.add(sd)
            // Single-URL sections ask for 1 item; all other sections pass -1 (no limit).
            FeedUpdater.refreshSection(section, false, section.isRemote(), if (isSingleUrl()) 1 else -1)
        }
        // Any UserOnlyRequest, or a FeedResponse whose section remoteId equals this section id,
        // closes the screen.
        ActivityEvents.eventBus.events()
                .filter { event -> event is UserOnlyRequest || event is FeedResponse && event.section.remoteId == sectionId }
                .bindTo(this)
                .observeOnMain()
                .doOnNext { finish() }
                .subscribe()
    }

    /**
     * Disposes the activity-lifetime subscriptions, then lets the presenter release its own
     * resources.
     */
    override fun onDestroy() {
        disposables.forEach { it.dispose() }
        disposables.clear()
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    override fun onPause() {
        super.onPause()
        resumePending = false
        // Deactivates with animation; resumePending is already cleared above so a late
        // showSectionView does not reactivate.
        presenter?.setActive(active = false, animate = true)
    }

    override fun onResume() {
        super.onResume()
        // With no presenter yet, activation is deferred through resumePending.
        presenter?.setActive(active = true, animate = true) ?: run {
            resumePending = true
        }
        // Posting to contentView runs the consent check after the current work on the main thread.
        contentView.post {
            GdprConsent.show(this@SectionActivity)
        }
    }

    /**
     * Presenter state is saved only when the list is not at its top; at the top nothing is stored,
     * so a recreated screen starts fresh.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.run {
            saveState()?.let { presenterState ->
                if (isAtTop()) {
                    null
                } else {
                    presenterState
                }
            }?.let {
                outState.putBundle("section_presenter", it)
            }

        }
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.launch(this, null)
        return true
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        // After 300 ms every other SectionActivity instance is finished and this one is kept;
        // removing the extra stops a later onStart from doing it again.
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayed(300L) {
                forEachInstance(SectionActivity::class.java) {
                    if (it !== this) {
                        it.finish()
                    }
                }
                intent.removeExtra("should_finish_other_section_activities")
            }
        }

        // Skipped on the first start; runs only after an onStop.
        if (wasStopped) {
            presenter?.onBackground()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    /**
     * Null when no presenter exists; null entries are dropped.
     */
    override fun getReportItems(): List<FeedItem>? = presenter?.getItems()?.filterNotNull()

    override fun getScreenName(): String = "section"

    /**
     * Returns the same lazily created instance used everywhere in this activity.
     */
    override fun createViewModel(): SectionViewModel {
        return viewModel
    }

    companion object {
        /**
         * The extra keys written here are the ones onCreate, showSectionView and onStart read;
         * closeOtherSections becomes should_finish_other_section_activities.
         */
        fun createIntent(context: Context, sectionId: String, navFrom: String, navFromSectionId: String?, navFromItemId: String?, closeOtherSections: Boolean, filter: UsageEvent.Filter?): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("flipboard_filter", filter)
            intent.putExtra("extra_nav_from_section_id", navFromSectionId)
            intent.putExtra("extra_nav_from_item_id", navFromItemId)
            intent.putExtra("should_finish_other_section_activities", closeOtherSections)
            return intent
        }
    }
}
