/*
 * Hosts the home carousel. onCreate reads the navigation source, target type, section id and page
 * index that buildIntent writes, stores them once in HomeCarouselViewModel, then builds a
 * HomeCarouselView, wraps it in a BottomNavUiPresenter and shows that presenter's view. In the
 * Briefing build a logged-in user is instead sent to the briefing or smart-link screen, and the
 * activity finishes before any of that setup. onResume posts a chain of startup prompts that reads
 * isFirstLaunch and isStartupLaunch, and onPause clears both flags, so the startup-only prompts
 * can pass only before the first pause. The companion owns a shared performance trace that
 * onCreate starts and stopTrace ends.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.FlipboardActivity
import flipboard.gui.BottomNavUiPresenter
import flipboard.gui.HomeCarouselView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.Section
import flipboard.util.ActivityNavigator
import gj.ContentSettings
import hi.TopicsSearchExperiment
import observers.ErrorHandler
import app.experiments.NglExperiment
import app.account.ActivityStateViewModel
import util.TooltipSettings
import usage.AdUsageTracker
import consent.GdprConsent
import app.ads.BriefingLauncher
import app.ads.FlipLogger
import app.ads.LocationPrompts
import app.ads.SectionState
import app.ads.UserCommsManager
import util.bindTo
import util.observeOnMain
import app.history.ViewHistoryHelper
import v9.TraceHelper
import onboarding.OnboardingManager

class HomeCarouselActivity : FlipboardActivity() {

    /**
     * Destinations buildIntent can encode. SectionTarget is open so that CoverStoriesTarget reuses
     * it with a fixed id, and buildIntent treats both as a "section" target.
     */
    sealed class Target2 {
        class HomeTarget : Target2()

        class ContentGuideTarget(val groupId: String? = null) : Target2()

        class LocalTarget : Target2()

        class NglTarget : Target2()

        open class SectionTarget(val sectionId: String) : Target2()

        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")

        class CreateBoardTarget : Target2()
    }

    private lateinit var homeCarouselPresenter: HomeCarouselView
    private lateinit var bottomNavUiPresenter: BottomNavUiPresenter

    private var isFirstLaunch = false
    private var isStartupLaunch = false
    /**
     * Makes sure the follow-tab subscription is made once per activity instance, not again on
     * every resume.
     */
    private var isFollowTabTipBound = false

    /**
     * Created lazily on first use, which is in onCreate or createViewModel. ViewModelProvider
     * returns the same instance after a configuration change.
     */
    private val viewModel: HomeCarouselViewModel by lazy { ViewModelProvider(this).get(HomeCarouselViewModel::class.java) }

    /**
     * Returns true once it has asked the presenter to show the tooltip, which stops
     * showStartupPrompts at this step. Returns false when the experiment is off or the tooltip was
     * already seen.
     */
    private fun showSearchMoreTopicsTooltip(): Boolean {
        return if (TopicsSearchExperiment.isEnabled() && !TooltipSettings.isSeen("search_more_topics_tooltip")) {
            homeCarouselPresenter.showSearchTooltipIfNeeded()
            true
        } else false
    }

    override fun createViewModel(): HomeCarouselViewModel {
        return viewModel
    }

    override fun getReportItems(): List<FeedItem> {
        return bottomNavUiPresenter.feedItems
    }

    override fun getReportSection(): Section? {
        return bottomNavUiPresenter.section
    }

    override fun getScreenName(): String {
        return bottomNavUiPresenter.screenName
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        LocationPrompts.onActivityResult(this, requestCode, resultCode, "app_launch")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Started before super.onCreate so the measured time includes base activity setup;
        // stopTrace ends it and adds its attributes.
        currentTrace = TraceHelper.start("Time to home feed content")
        super.onCreate(savedInstanceState)

        launchedByFlipboard = true

        // Defaults to "unknown" when the extra is missing. Only "firstlaunch" and "startup" set a
        // flag below.
        val referringSource = intent.getStringExtra("flipboard_nav_from") ?: "unknown"

        isFirstLaunch = ("firstlaunch" == referringSource)
        isStartupLaunch = ("startup" == referringSource)

        // In the Briefing build a logged-in user never stays here: they go to the briefing or the
        // smart-link screen and this activity finishes before any view or view model setup, so
        // onDestroy and onNewIntent must check the presenter with isInitialized.
        if (FlipboardManager.instance.isBriefingApp() && FlipboardManager.instance.isLoggedIn) {
            if (FlipboardManager.instance.isBriefingPlus())
                BriefingLauncher.launchBriefing(this, referringSource, "briefing_plus_unknown")
            else {
                FlipboardPrefs.getPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val smartLinkIntent = ActivityNavigator.createSmartLinkIntent(this)
                // Copies the incoming extras to the smart-link screen so its launch data is passed
                // on.
                smartLinkIntent.putExtras(intent)
                startActivity(smartLinkIntent)
            }
            finish()
            return
        }
        setBottomSheetEnabled(true)
        with(viewModel) {
            // initialize runs this block once per view model, so a recreated activity keeps the
            // targets already stored instead of reading the intent again.
            initialize {
                it.targetPageIndex = intent.getIntExtra("extra_target_page_index", 0)
                it.targetType = intent.getStringExtra("extra_home_carousel_target")
                it.targetSectionId = intent.getStringExtra("extra_home_carousel_target_section_id")
            }

        }
        // savedInstanceState lets the presenter restore what onSaveInstanceState wrote into the
        // bundle.
        homeCarouselPresenter = HomeCarouselView(this, viewModel, savedInstanceState)
        val targetGroupId = intent.getStringExtra("extra_content_guide_target_group_id")
        bottomNavUiPresenter = BottomNavUiPresenter(this, viewModel, homeCarouselPresenter, targetGroupId)
        setContentView(bottomNavUiPresenter.createView())
        backEnabled = false

        // Back presses go to handleBackPressed, which closes the bottom sheet before the presenter
        // gets them.
        addBackPressedListener(::handleBackPressed)

        // Track a section launch from the widget.
        if (intent.getStringExtra("launch_from") == "widget")
            AdUsageTracker.trackLaunch(intent, "auth/flipboard/coverstories", null, null)

        val activityEvents = FlipboardManager.instance.user
        val currentTime = System.currentTimeMillis()
        // The check uses wall-clock time, and the user is reset with a null argument only when
        // shouldReset says so.
        if (activityEvents.shouldReset(currentTime)) {
            activityEvents.reset(null)
        }

        OnboardingManager.onActivityCreated(this, "home_carousel")

    }

    override fun onDestroy() {
        // The Briefing branch of onCreate finishes before this presenter is assigned, so it may
        // not exist here.
        if (::bottomNavUiPresenter.isInitialized)
            bottomNavUiPresenter.release()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The page falls back to 0 when the extra is missing. All three values are passed on only
        // if the presenter was created.
        val page = intent.getIntExtra("extra_target_page_index", 0)
        val targetGroupId = intent.getStringExtra("extra_content_guide_target_group_id")
        val navFrom = intent.getStringExtra("flipboard_nav_from")
        if (::bottomNavUiPresenter.isInitialized) bottomNavUiPresenter.handleNewIntent(page, targetGroupId, navFrom)
    }


    override fun onPause() {
        // Clearing these means a later resume in the same instance never counts as a startup
        // launch.
        isFirstLaunch = false
        isStartupLaunch = false
        super.onPause()
    }

    override fun onActivityReady() {
        super.onActivityReady()
        // Actions queued on the presenter wait until the base activity reports that it is ready.
        homeCarouselPresenter.runPendingAction()
    }

    override fun onResume() {
        super.onResume()
        AppPromptManager.showLaunchPrompts(this)
        // Posting delays the prompts until after onResume returns, on a later turn of the main
        // thread.
        findContentView().post { showStartupPrompts(this@HomeCarouselActivity) }

        if (!isFollowTabTipBound) {
            isFollowTabTipBound = true
            // bindTo ties the subscription to the content view, and events are handled on the main
            // thread. ErrorHandler receives any stream error.
            UserCommsManager.seenIds.events().bindTo(findContentView()).observeOnMain()
                    .doOnNext { showFollowTabTip(this@HomeCarouselActivity, it) }
                    .subscribe(ErrorHandler())
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    /**
     * Shared state for both presenters; it also acts as the SectionState and ContentSettings.State
     * they work with.
     */
    class HomeCarouselViewModel : ActivityStateViewModel(), SectionState, ContentSettings.State {

        override var isEnabled: Boolean = false
        override var isLoadingFeed: Boolean = false
        var targetType: String? = null
        var targetSectionId: String? = null
        var targetPageIndex: Int = 0
        private var initialized: Boolean = false

        // Runs the given initialization only once per view model instance
        fun initialize(initialization: (HomeCarouselViewModel) -> Unit) {
            if (!initialized) {
                initialized = true
                initialization(this)
            }
        }

        override var feedFilter: ContentSettings.FeedFilter = ContentSettings.FeedFilter.ALL
        override var searchQuery: CharSequence = ""
        override var sortMode: ContentSettings.SortMode = ContentSettings.SortMode.USER_DEFINED
        /**
         * Per-section maps keyed by Section instance; they live as long as the view model.
         */
        override val sectionStates = mutableMapOf<Section, SectionViewUsageTracker>()
        override val currentKey: String = "home_carousel"
        override val sectionFlags = mutableMapOf<Section, Boolean>()
        override val sectionTitles = mutableMapOf<Section, String>()
    }

    companion object {

        /**
         * Shared by all instances of the activity; each onCreate replaces it with a new trace.
         */
        var currentTrace: Trace? = null
            set(value) {
                field = value
            }

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            return buildIntent(context, navFrom)
        }

        @JvmStatic
        fun createIntentWithTarget(context: Context, navFrom: String, action: Target2?): Intent {
            return buildIntent(context, navFrom, action)
        }

        private fun buildIntent(context: Context, navFrom: String, action: Target2? = null): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            // These flags clear the existing task, so the carousel becomes the root of a fresh
            // task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Example: CoverStoriesTarget gives section id "auth/flipboard/coverstories", type
            // "section" and page 0. ContentGuideTarget("g") gives group id "g", type null and page
            // 2. A null action gives type null and page 0.
            val targetType = when (action) {
                is Target2.CreateBoardTarget -> "create_board"
                is Target2.SectionTarget -> {
                    intent.putExtra("extra_home_carousel_target_section_id", action.sectionId)
                    "section"
                }

                else -> null
            }
            // A null type is still stored, and onCreate reads it back as null.
            intent.putExtra("extra_home_carousel_target", targetType)
            val targetPage = when (action) {
                is Target2.HomeTarget -> 1
                is Target2.ContentGuideTarget -> {
                    intent.putExtra("extra_content_guide_target_group_id", action.groupId)
                    2
                }
                is Target2.LocalTarget -> 3
                is Target2.NglTarget -> 4
                else -> 0
            }
            intent.putExtra("extra_target_page_index", targetPage)
            return intent
        }

        /**
         * Synchronized so that when calls to stopTrace overlap, only the first one stops the
         * trace. Later calls find it null and do nothing.
         */
        @Synchronized
        fun stopTrace(addAttributes: (Trace) -> Unit) {
            currentTrace?.also {
                addAttributes(it)
                it.stop()
            }
            currentTrace = null
        }

        private fun showStartupPrompts(activity: HomeCarouselActivity) {
            // The first check runs on every resume. The rest run only on a startup launch that is
            // not a first launch. The first step that returns true ends the chain, so at most one
            // prompt is tried per resume.
            if (GdprConsent.maybeShowConsentPrompt(activity)) {
                FlipLogger.HOME_CAROUSEL_ACTIVITY.debug("attempting to show GDPR consent prompt")
            } else if (!activity.isFirstLaunch && activity.isStartupLaunch) {
                if (activity.showSearchMoreTopicsTooltip()) {
                    FlipLogger.HOME_CAROUSEL_ACTIVITY.debug("Showing search more topics hint")
                } else if (LocationPrompts.showLocationPromptIfNeeded(activity, "app_launch")) {
                    FlipLogger.HOME_CAROUSEL_ACTIVITY.debug("showing local topics prompt")
                } else if (NglExperiment.maybeShowOptInPrompt(activity)) {
                    FlipLogger.HOME_CAROUSEL_ACTIVITY.debug("showing NGL toggle edu")
                } else if (!TooltipSettings.isSeen("personalize_for_you")) {
                    // This branch marks the tip as seen without showing anything, and it uses up
                    // this resume's turn.
                    UserCommsManager.markTipSeen("personalize_for_you")
                } else if (activity.bottomNavUiPresenter.tryShowTooltip(ViewHistoryHelper::showHomeEduTooltip)) {
                    FlipLogger.HOME_CAROUSEL_ACTIVITY.debug("Showing view history EDU")
                } else if (GdprConsent.maybeShowConsentPrompt(activity, true)) {
                    FlipLogger.HOME_CAROUSEL_ACTIVITY.debug("attempting to show GDPR consent prompt, forcing a use of the consent library")
                }
            }
        }

        private fun showFollowTabTip(activity: HomeCarouselActivity, seenId: String) {
            // Any other seen id is ignored.
            if (seenId == "follow_tab_tip_id") {
                UserCommsManager.showUserComm(activity, "follow_tab_tip_id", activity.bottomNavUiPresenter.followTabAnchor)
            }
        }
    }

    private fun handleBackPressed() : Boolean {
        // The bottom sheet is dismissed first and the press counts as handled. Otherwise the
        // presenter's result says whether the press was consumed.
        return if (bottomSheet.isSheetShowing) {
            bottomSheet.dismissSheet()
            true
        } else {
            bottomNavUiPresenter.onBackPressed()
        }
    }
}
