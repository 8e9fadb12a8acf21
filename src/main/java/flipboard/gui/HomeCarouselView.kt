/*
 * Runs the home carousel screen: it inflates a layout that holds a pager of boards and a sliding
 * title header, and drives both through a HomeCarouselAdapter that follows the user's favorites.
 * On construction it reads any saved state, then posts onPostRestore so that loadSections picks
 * the page to show once the favorites are fetched. Favorites updates, app foreground and
 * background events and page selections come back through listeners. These listeners update the
 * adapter, the view model's target fields and the onboarding state. Creating a board goes from
 * onTopicSelected to addCreatedBoard, which stores pendingSection; showPendingSection uses it
 * after the next FavoritesLoaded reload.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.ads2.BoardCustomizePresenter
import app.ads2.FavoritesReorderSheet
import app.ads2.HomeCarouselAdapter
import app.ads2.addMagazineToSection
import app.ads2.showCreateMagazineOptions
import app.ads2.submitMagazineEditEvent
import app.ads2.submitSectionEvent
import boards.RetryDialog
import app.res.R
import dialogs.ListDialogFragment
import dialogs.ProgressDialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.ItemDetailNavigator
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.InvalidMagazineStateException
import flipboard.service.Section
import flipboard.service.ActivityEvents
import flipboard.service.BoardCreatedEvent
import flipboard.service.FeedUpdater
import flipboard.toolbox.usage.UsageEvent
import util.ColorUtils
import util.observeOnMain
import util.subscribeOnIo
import io.reactivex.Observable
import app.account.LoginResult
import observers.ErrorHandler
import tracking.PromptUsageTracker
import util.AccountHelper
import util.FirstLaunchHelper
import util.TooltipSettings
import app.ads.UsageHelper
import app.ads.UserCommsManager
import app.ads.ViewContextUtils

/**
 * Implements ContentHost through bind, reset and view. onBackPressed, onActivityResult,
 * onSaveInstanceState and runPendingAction are plain methods, so they only take effect when the
 * owning activity calls them.
 */
class HomeCarouselView(private val activity: FlipboardActivity, model: HomeCarouselActivity.HomeCarouselViewModel, savedInstanceState: Bundle?) : ContentHost {
    /**
     * Retry of a topic selection after login. onTopicSelected sets it, a failed login clears it,
     * and runPendingAction runs it once and then clears it.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * While true, swiping is off, onBackPressed returns false, loadSections auto-scrolls once and
     * showAddAnotherMagazinePrompt is allowed to run. Change it only through setOnboardingFlow so
     * the pager's swipe state stays in step.
     */
    private var onboardingFlow = false
    /**
     * Limits the onboarding auto-scroll in loadSections to one run per view instance.
     */
    private var hasAutoScrolled = false
    /**
     * Board just added to favorites, kept until a FavoritesLoaded reload lets showPendingSection
     * scroll to it.
     */
    private var pendingSection: NewlyAddedSection? = null
    /**
     * Set after the first successful favorites fetch. Until then, page selections leave the
     * model's targets alone and tooltip requests are deferred.
     */
    private var hasSections = false
    private var isAttached = false

    /**
     * Set while the activity is in the background, so the current board is refreshed when it comes back.
     */
    private var pendingRefresh = false
    /**
     * Records a tooltip request made before sections loaded, so that onSectionsSync can retry it
     * after the next load.
     */
    private var tooltipPending = false

    /**
     * The layout is inflated with a null parent, and the lint suppression covers that call.
     */
    @SuppressLint("InflateParams")
    private val contentView: View
    private val viewPager: HomeCarouselViewPager
    val carouselAdapter: HomeCarouselAdapter
    private val headerWrapper: View
    private val titleSlider: SlidingTitleLayout
    private val editHomeButton: View

    /**
     * Null when the adapter has no section at the pager's current position.
     */
    val currentSection: Section?
        get() = this.carouselAdapter.getSectionAt(this.viewPager.currentItem)
    /**
     * Tracking name of the page the pager currently shows.
     */
    val currentItemId: String?
        get() = this.carouselAdapter.getPageTrackingName(this.viewPager.currentItem)

    val feedItems: List<FeedItem>
        get() = this.carouselAdapter.currentFeedItems

    init {
        this.contentView = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
        this.viewPager = this.contentView.findViewById<View>(R.id.home_carousel_viewpager) as HomeCarouselViewPager
        this.headerWrapper = contentView.findViewById<View>(R.id.home_carousel_header_wrapper)
        this.titleSlider = contentView.findViewById<View>(R.id.home_carousel_title_slider) as SlidingTitleLayout
        this.editHomeButton = contentView.findViewById<View>(R.id.home_carousel_header_edit_home)

        // Holds the restored section id, which the posted onPostRestore call reads after the
        // constructor returns.
        val pendingMagazineState = arrayOfNulls<String>(1)
        var pendingPage: Pair<Int, Bundle>? = null
        if (savedInstanceState != null) {
            // Restores only state younger than maxStateRestoreAgeSeconds. For example, with a
            // limit of 300 seconds, a delta of 400000 ms fails 400000 < 300000 and nothing is
            // restored.
            val timestamp = savedInstanceState.getLong("saved_section_id_timestamp")
            val delta = SystemClock.elapsedRealtime() - timestamp
            if (delta < AppConfig.getConfig().maxStateRestoreAgeSeconds * 1000) {
                val section = savedInstanceState.getString("saved_section_id")
                pendingMagazineState[0] = section
                // Board scroll state is restored only when its bundle is present; pendingPage
                // pairs it with the page index it was saved from.
                val sectionState = savedInstanceState.getBundle("section_presenter")
                if (sectionState != null) {
                    val page = savedInstanceState.getInt("section_presenter_page")
                    pendingPage = Pair(page, sectionState)
                }
            }
        }

        // Tracks whether the header currently sits above the pager.
        var headerInFront = true
        // The last callback reorders the views: the header goes on top when the board is not in
        // front, and the pager goes on top when it is. headerInFront skips repeated calls, so a
        // second true after one true does nothing.
        this.carouselAdapter = HomeCarouselAdapter(this.activity, model, this.viewPager, this.titleSlider, this::onScrollPositionChanged, { this.onTopicSelected(it) }, { boardInFront: Boolean ->
            if (!boardInFront && !headerInFront) {
                this.headerWrapper.bringToFront()
                headerInFront = true
            } else if (boardInFront && headerInFront) {
                this.viewPager.bringToFront()
                headerInFront = false
            }
        })
        // Gives the restored page and bundle, or null, to the adapter before it is set on the
        // pager below.
        this.carouselAdapter.pendingSetup(pendingPage)

        this.viewPager.setAdapter(this.carouselAdapter)

        this.viewPager.setPageMargin(this.activity.resources.getDimensionPixelOffset(R.dimen.pageMargin))
        this.viewPager.setPageMarginDrawable(ColorDrawable(ColorUtils.getColor(this.activity, R.color.pageMarginColor)))

        this.editHomeButton.setOnClickListener { this.onEditHomeClicked(it) }

        // Runs on a later main-thread pass. onPostRestore prefers the model's target over the
        // restored id.
        contentView.post { this.onPostRestore(model, pendingMagazineState[0]) }
        ItemDetailNavigator.setupContentView(this.activity, contentView)
        // Each favorites update event goes to onSectionsSync, and the subscription is bound to the
        // activity through ViewContextUtils.
        ViewContextUtils.bindTo(FavoritesRepository.updates.events(), activity).subscribe { this.onSectionsSync(it) }

        // A FirstLaunchHelper status of 2 starts the onboarding flow, which also disables swiping.
        if (FirstLaunchHelper.status() == 2) {
            this.setOnboardingFlow(true)
        }

        // Refresh the favorites at most once per sync interval.
        val now = SystemClock.elapsedRealtime()
        // lastSyncTime lives in the companion, so all instances share the interval. For example,
        // with lastSyncTime at 1000000 ms, a view built at 1800000 skips the refresh (800000 is
        // not above 900000). One built at 2000000 refreshes and stores 2000000. The time is not
        // updated for logged-out users.
        if (now - HomeCarouselView.lastSyncTime > HomeCarouselView.SYNC_CHECK_INTERVAL && FlipboardManager.instance.user.isLoggedIn) {
            FavoritesRepository.refreshFavorites()
            HomeCarouselView.lastSyncTime = now
        }

        // Keeps exactly one board active, and records which page the user is on in the model.
        this.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            /** The page we think is showing.  */
            private var lastPage: Int = 0

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Ignore a repeated selection of the same page.
                if (this.lastPage != position) {
                    // Deactivates the old board first. The new board becomes active only if the
                    // activity is resumed.
                    carouselAdapter.getBoardAt(this.lastPage)?.setActive(false, false)
                    carouselAdapter.getBoardAt(position)?.setActive(activity.isResumed, false)
                    this.lastPage = position
                    // On page 0, a FirstLaunchHelper status of 1 is moved to 3. On the last page,
                    // the board-creation page is told it is visible.
                    if (position == 0) {
                        if (FirstLaunchHelper.status() == 1) {
                            FirstLaunchHelper.setStatus(3)
                        }
                    } else if (position == carouselAdapter.lastIndex) {
                        carouselAdapter.boardCreationPage?.onPageVisible()
                    }
                    // The last index is the create-board page, so it stores the "create_board"
                    // target with no section id. Page 0 stores "section" with a null id, and other
                    // pages store their section's remoteId.
                    if (hasSections) {
                        if (position == carouselAdapter.lastIndex) {
                            model.targetType = "create_board"
                            model.targetSectionId = null
                        } else {
                            model.targetType = "section"
                            model.targetSectionId = (if (position == 0) null else carouselAdapter.getSectionAt(position)?.remoteId)
                        }
                    }
                    // Passes the title slider's currently selected entry, not the position.
                    UserCommsManager.onCarouselPageSelected(activity, titleSlider.currentSelected)
                }
            }
        })

        ViewContextUtils.bindTo(util.ActivityEvents.events
            .doOnNext { this.onStateEvent(it) }, this.activity).subscribe()
    }

    /**
     * Returns true when it handles the press. It first scrolls the current board back to its top,
     * then on a later press returns to page 0. During onboarding it always returns false.
     */
    fun onBackPressed(): Boolean {
        if (!this.onboardingFlow) {
            val board = this.carouselAdapter.getBoardAt(this.carouselAdapter.currentIndex)
            if (board != null && !board.isAtTop()) {
                board.scrollTo(0)
                return true
            }
            if (this.viewPager.currentItem != 0) {
                this.viewPager.currentItem = 0
                return true
            }
        }
        return false
    }

    /**
     * Acts only on request code 1338 with result code -1 and non-null data. requireNotNull throws
     * if the "magazine_id" extra is missing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1338 && resultCode == -1 && data != null) {
            val remoteId = requireNotNull(data.getStringExtra("magazine_id"))
            val addToHome = data.getBooleanExtra("add_to_home", false)
            val createAsGroup = data.getBooleanExtra("magazine_was_group", false)

            if (addToHome) {
                // Jumps to the last page without animation, then scrolls back to the new
                // magazine's index with a 1500 duration and no delay.
                this.viewPager.setCurrentItem(this.carouselAdapter.lastIndex, false)
                this.viewPager.scrollToItem(this.carouselAdapter.getItemIndex(remoteId), 1500, 0L)
            }
            if (createAsGroup) {
                // Returns without adding anything if no user magazine has the returned id.
                val magazine = FlipboardManager.instance.user.magazines.firstOrNull { it.remoteid == remoteId } ?: return
                magazine.addMagazineToSection(this.activity, null, "magazine_create")
            }
        }
    }

    /**
     * Runs the stored action at most once, and does nothing when none is set.
     */
    fun runPendingAction() {
        this.pendingAction?.invoke()
        this.pendingAction = null
    }

    /**
     * Writes the keys that init reads back. The timestamp uses elapsedRealtime so the age check in
     * init compares the same clock. Board state is saved only when the current board is scrolled
     * away from its top.
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString("saved_section_id", this.currentSection?.remoteId)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val index = this.carouselAdapter.currentIndex
        val board = this.carouselAdapter.getBoardAt(index)
        if (board != null && !board.isAtTop()) {
            outState.putBundle("section_presenter", board.saveState())
            outState.putInt("section_presenter_page", index)
        }
    }

    /**
     * Logs the enter event with its source and opens the adapter only on the first bind after a
     * reset. The id argument is not used.
     */
    override fun bind(id: String, source: String) {
        if (!this.isAttached) {
            this.isAttached = true
            val args = Bundle()
            args.putString("source", source)
            FlipboardManager.instance.analytics.logEvent("home_carousel_enter", args)
            this.carouselAdapter.setFlipOpen(true)
        }
    }

    /**
     * Reverses bind only when attached, so repeated resets do nothing.
     */
    override fun reset() {
        if (this.isAttached) {
            this.isAttached = false
            this.carouselAdapter.setFlipOpen(false)
        }
    }

    override val view: View
        get() = this.contentView

    /**
     * Anonymous users get a sign-up prompt instead. Accepting it stores a pendingAction that calls
     * this method again with the same topic, and a failed login clears that action.
     */
    private fun onTopicSelected(topicInfo: TopicInfo) {
        if (AccountHelper.isAnonymousUser()) {
            PromptUsageTracker.trackShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = ActionDialog.createFromResId(this.activity, R.string.create_account_title, R.string.create_account_message)
            dialog.setPrimaryAction(R.string.sign_up_button) {
                PromptUsageTracker.trackAccepted(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                this.pendingAction = { this.onTopicSelected(topicInfo) }
                AccountLoginActivity.startForResult(this.activity, "boards", requestCode = 1337, onResult = { loginResult: LoginResult ->
                    if (!loginResult.success) {
                        this.pendingAction = null
                    }
                })
            }
            dialog.setSecondaryAction(R.string.not_now_button)
            dialog.show()
            return
        }
        // Custom boards go to the create-magazine options. Everything else shows a progress dialog
        // while the board is created.
        if (topicInfo is BoardsRecyclerView.CustomBoardInfo) {
            showCreateMagazineOptions(this.activity, true, "home_carousel", topicInfo.remoteid)
        } else {
            val creatingDialog = ProgressDialogFragment()
            creatingDialog.setMessage(R.string.creating_board_message)
            creatingDialog.show(this.activity.supportFragmentManager, "creating_board")
            // For a topic, the board is created through the API and the first result becomes the
            // section; an empty result list ends the stream with an error. rootTopic is set here
            // and read later by addCreatedBoard. Non-topic entries build a Section locally without
            // a request.
            val createStream = if (topicInfo.isTopic()) {
                val remoteId = topicInfo.remoteid
                FlipboardManager.instance.flapClient.api.createBoardWithTopic(topicInfo.title, remoteId, listOf(remoteId))
                    .map { response -> Section(response.results.first()) }
                    .doOnNext { section ->
                        section.meta.rootTopic = topicInfo.remoteid
                        ActivityEvents.eventBus.post(BoardCreatedEvent(FlipboardManager.instance.user, section.remoteId))
                        submitSectionEvent("topical_board", 1, "home_carousel", section.tocSection)
                    }
                    .doOnError { submitSectionEvent("topical_board", 0, "home_carousel") }
            } else {
                Observable.just(Section(topicInfo.remoteid, "board", topicInfo.title, topicInfo.service, null, false))
            }
            // The creation runs on the IO scheduler, and the result is observed on main.
            // doAfterTerminate dismisses the progress dialog after both success and error. An
            // InvalidMagazineStateException offers a retry that runs this whole method again; any
            // other error shows the error dialog.
            createStream.subscribeOnIo()
                .flatMap { section -> this.addCreatedBoard(section, topicInfo) }
                .observeOnMain()
                .doAfterTerminate { creatingDialog.dismiss() }
                .doOnError { e ->
                    if (e is InvalidMagazineStateException) {
                        RetryDialog.show(this.activity, topicInfo.title) { this.onTopicSelected(topicInfo) }
                    } else {
                        val errorDialog = ListDialogFragment()
                        errorDialog.setTitle(R.string.error_title)
                        errorDialog.setMessage(R.string.create_board_error_message)
                        errorDialog.show(this.activity, "error_creating_board")
                        e.printStackTrace()
                    }
                }
                .subscribe(ErrorHandler())
        }
    }

    /**
     * Logs a successful board-creator exit, then follows the root topic's section if the user has
     * it and is not following it. Returns the addFavorite stream, so the caller's flatMap waits
     * for the favorite to be saved.
     */
    private fun addCreatedBoard(section: Section, topicInfo: TopicInfo) =
        run {
            UsageHelper.boardCreatorEvent(UsageEvent.EventAction.exit)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
            val rootTopic = section.meta.rootTopic
            val rootSection = if (rootTopic != null) FlipboardManager.instance.user.findSection(rootTopic) else null
            if (rootSection != null && !rootSection.isFollowing) {
                FlipboardManager.instance.user.followSection(rootSection, true, true)
            }
            FavoritesRepository.addFavorite(section, "board_creation")
                .doOnNext {
                    if (this.onboardingFlow) {
                        AccountHelper.markDone("firstlaunch")
                    }
                    // Stores the board for showPendingSection. canPersonalize is true only for
                    // topics whose customizationType is not "none".
                    this.pendingSection = NewlyAddedSection(section.remoteId, topicInfo.isTopic() && topicInfo.customizationType != "none")
                    submitMagazineEditEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
                }
                .doOnError {
                    submitMagazineEditEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
                }
        }

    /**
     * Before sections load, only records the request. After that, it shows the tooltip only when
     * there are zero dynamic feeds, anchored to the last page's title.
     */
    fun showSearchTooltipIfNeeded() {
        if (this.hasSections) {
            this.tooltipPending = false
            if (FavoritesRepository.countDynamicFeeds() == 0) {
                UserCommsManager.showUserComm(this.activity, "search_more_topics_tooltip",
                    this.titleSlider.getTitleView(this.carouselAdapter.lastIndex), onShown = {
                        TooltipSettings.setSeen("search_more_topics_tooltip", true)
                    })
            }
        } else {
            this.tooltipPending = true
        }
    }

    /**
     * "section" uses the model's id and "create_board" jumps to the last page and passes null. Any
     * other target uses the restored id, falling back to "auth/flipboard/coverstories".
     */
    private fun onPostRestore(model: HomeCarouselActivity.HomeCarouselViewModel, restoredSectionId: String?) {
        val sectionId = when (model.targetType) {
            "section" -> model.targetSectionId
            "create_board" -> {
                this.viewPager.setCurrentItem(this.carouselAdapter.lastIndex, false)
                null
            }
            else -> restoredSectionId ?: "auth/flipboard/coverstories"
        }
        this.loadSections(sectionId)
    }

    /**
     * Only FavoritesLoaded triggers a reload. The pending section and any deferred tooltip are
     * handled after the new sections are set.
     */
    private fun onSectionsSync(event: FavoritesRepository.FavoritesUpdate) {
        if (event is FavoritesRepository.FavoritesUpdate.FavoritesLoaded) {
            this.loadSections {
                this.showPendingSection()
                if (this.tooltipPending) {
                    this.showSearchTooltipIfNeeded()
                }
            }
        }
    }

    /**
     * Page choice after setSections, in order: an explicit sectionId, unless its index is -2. Then
     * the create page, if the user was on it. Then the previous section's new index if it lies in
     * 0 until sections.size; with 5 sections, index 5 is ignored. The current index and section
     * are read before setSections replaces the data.
     */
    private fun loadSections(sectionId: String? = null, onLoaded: (() -> Unit)? = null) {
        FavoritesRepository.fetchFavorites().subscribeOnIo().observeOnMain()
            .doOnNext { result ->
                val sections = result.userFavorites
                val wasOnCreatePage = this.carouselAdapter.currentIndex == this.carouselAdapter.lastIndex
                val previousSection = this.carouselAdapter.getSectionAt(this.carouselAdapter.currentIndex)
                this.carouselAdapter.setSections(sections)
                this.hasSections = true
                if (sectionId != null) {
                    val index = this.carouselAdapter.getItemIndex(sectionId)
                    if (index != -2) {
                        this.viewPager.setCurrentItem(index, false)
                    }
                } else if (wasOnCreatePage) {
                    this.viewPager.setCurrentItem(this.carouselAdapter.lastIndex, false)
                } else if (previousSection != null) {
                    val index = this.carouselAdapter.getItemIndex(previousSection.remoteId, false)
                    if (index >= 0 && index < sections.size) {
                        this.viewPager.setCurrentItem(index, false)
                    }
                }
                onLoaded?.invoke()
            }
            .doOnError { it.printStackTrace() }
            .doFinally {
                // Show new users the create-board page once.
                if (this.onboardingFlow && !this.hasAutoScrolled) {
                    this.hasAutoScrolled = true
                    this.viewPager.setCurrentItem(0, false)
                    this.viewPager.scrollToItem(this.carouselAdapter.lastIndex, 1500, 1000L)
                }
            }
            .subscribe(ErrorHandler())
    }

    /**
     * Swiping is disabled exactly while onboarding is on.
     */
    private fun setOnboardingFlow(inNewUserOnboardingFlow: Boolean) {
        this.onboardingFlow = inNewUserOnboardingFlow
        this.viewPager.setScrollEnabled(!inNewUserOnboardingFlow)
    }

    /**
     * Clears pendingSection before scrolling so a later reload does not replay it. It jumps to the
     * last page, then scrolls to the new board.
     */
    private fun showPendingSection() {
        val newlyAdded = this.pendingSection ?: return
        val remoteId = newlyAdded.remoteId
        val canPersonalize = newlyAdded.canPersonalize
        this.pendingSection = null
        this.viewPager.setCurrentItem(this.carouselAdapter.lastIndex, false)
        this.viewPager.scrollToItem(this.carouselAdapter.getItemIndex(remoteId), 1500) {
            val section = this.carouselAdapter.getSectionAt(this.viewPager.currentItem)
            // A personalizable board opens the customize presenter, which shows the add-another
            // prompt after the follow result. Otherwise the board is synced if needed and the
            // prompt follows at once.
            if (canPersonalize && section != null) {
                section.isNewlyCreated = true
                BoardCustomizePresenter.showWithDefaults(this.activity, section, UsageEvent.MethodEventData.cover,
                    "find_your_passion", onFollowResult = { this.showAddAnotherMagazinePrompt() })
            } else {
                if (section != null && section.needsSync()) {
                    FlipboardManager.instance.flapClient.syncBoard(section).subscribeOnIo().subscribe(ErrorHandler())
                }
                this.showAddAnotherMagazinePrompt()
            }
        }
    }

    /**
     * Does nothing outside onboarding. Every dialog outcome, including cancel, ends onboarding,
     * and "not now" also scrolls back to page 0.
     */
    private fun showAddAnotherMagazinePrompt(delay: Long = 0L) {
        if (!this.onboardingFlow) {
            return
        }
        this.viewPager.scrollToItem(this.carouselAdapter.lastIndex, 1500, delay) {
            val endOnboarding = { this.setOnboardingFlow(false) }
            PromptUsageTracker.trackShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
            val dialog = ActionDialog.createFromResId(this.activity, R.string.add_another_magazine_title, R.string.add_another_magazine_message, false)
            dialog.setOnCancel(endOnboarding)
            dialog.setPrimaryAction(R.string.add_another_button) {
                PromptUsageTracker.trackAccepted(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                endOnboarding()
            }
            dialog.setSecondaryAction(R.string.not_now_button) {
                endOnboarding()
                this.viewPager.scrollToItem(0, 1500, 0L)
            }
            dialog.show()
        }
    }

    /**
     * Examples: a scroll position of 0.3 gives alpha 0.7. A position of 0.9 is clamped to 0.8,
     * giving alpha 0.2, but the button is invisible because 0.9 ≥ 0.8. A negative position gives
     * alpha 1.
     */
    private fun onScrollPositionChanged(scrollPosition: Float) {
        // Fade out the edit-home button as the board scrolls.
        this.editHomeButton.alpha = 1.0f - scrollPosition.coerceIn(0.0f, 0.8f)
        this.editHomeButton.visibility = if (scrollPosition >= 0.8f) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Going to the background marks a refresh. On the next foreground the adapter is notified, and
     * the current section alone is refreshed once.
     */
    private fun onStateEvent(stateEvent: util.ActivityEvents.AppStateEvent) {
        if (stateEvent is util.ActivityEvents.AppStateEvent.Foregrounded) {
            this.carouselAdapter.onForeground()
            if (this.pendingRefresh) {
                this.carouselAdapter.getSectionAt(this.carouselAdapter.currentIndex)?.let { FeedUpdater.refreshSection(it, true, false) }
                this.pendingRefresh = false
            }
        } else if (stateEvent is util.ActivityEvents.AppStateEvent.Background) {
            this.pendingRefresh = true
        }
    }

    /**
     * Logs an "edit_home" tap event, then opens the favorites reorder sheet.
     */
    private fun onEditHomeClicked(v: View) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, "edit_home")
        event.submit()
        FavoritesReorderSheet(this.activity, UsageEvent.MethodEventData.home_carousel).show()
    }

    companion object {
        private var lastSyncTime: Long = 0
        /**
         * 15 × 60000 ms = 900000 ms, which is compared against elapsedRealtime differences.
         */
        private val SYNC_CHECK_INTERVAL = 15 * 60000L
    }

    /**
     * Holds the newly added board's id and whether it may be personalized; equality and hashing
     * use both fields. For example, the hash is remoteId.hashCode() × 31 + 1 when canPersonalize
     * is true, and + 0 when false.
     */
    class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean) {
        override fun equals(obj: Any?): Boolean {
            if (this === obj) {
                return true
            } else if (obj is NewlyAddedSection) {
                return this.remoteId == obj.remoteId && this.canPersonalize == obj.canPersonalize
            }
            return false
        }

        override fun hashCode(): Int {
            var result = this.remoteId.hashCode()
            result = result * 31 + if (this.canPersonalize) 1 else 0
            return result
        }

        override fun toString(): String {
            return "NewlyAddedSection(remoteId=" + this.remoteId + ", canPersonalize=" + this.canPersonalize + ")"
        }
    }

}
