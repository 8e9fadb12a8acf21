/*
 * Shows the signed-in user's profile: a header, a bar of count metrics and a flipper that switches
 * between a magazine grid and a storyboard list. Counts are cached in shared preferences, so the
 * constructor can show the last known values before any network call. bind() starts
 * loadCommentary, which asks for the commentary metrics, the magazines and the storyboards. The
 * results come back through onCommentaryLoaded and loadMagazines. Event streams subscribed in
 * onAttachedToWindow reload magazines and rebind the header, and contentPage is the state shared
 * by setContentPage, reloadCurrentPage and the metric click handler.
 */
package app.ads2

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import extensions.color
import extensions.formatCount
import util.observeOnMain
import util.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.ContentHost
import flipboard.gui.MetricBar
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.section.SectionLinkOpener
import flipboard.history.ViewHistoryActivity
import flipboard.model.CommentaryResult
import flipboard.model.ListStoryboardsResponse
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ActivityEvents
import flipboard.service.BaseUserService
import flipboard.service.DefaultUserService
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.MagazineRequest
import flipboard.service.ProfileUpdateEvent
import flipboard.service.Section
import flipboard.service.SectionsChangedEvent
import flipboard.service.TitlesChangedRequest
import flipboard.service.UserDefaultRequest
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator
import followers.FollowersSheet
import app.account.LoginResult
import app.magazines.GridItem
import app.magazines.MagazineGridController
import magazines.StoryboardsPresenter
import observers.ErrorHandler
import onboarding.OnboardingManager
import app.res.R
import utils.SocialHelper
import utils.activity
import utils.bindLifecycle
import utils.isLoggedOut
import app.history.ViewHistoryHelper

/**
 * onShareProfile defaults to a no-op and runs only after a share sheet has actually been opened.
 */
class ProfileView(c: Context, private val onShareProfile: () -> Unit = {}) : CoordinatorLayout(c), ContentHost {
    // Holds the cached counts under the local_like_count, local_flip_count, local_storyboard_count
    // and local_video_count keys, which are written in onMetricCountsChanged.
    private val sharedPreferences = FlipboardPrefs.getPreferences()
    val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_header_view)
    private val headerViewHistoryButton: View by bindView(R.id.header_view_history_button)
    private val headerSettingsButton: View by bindView(R.id.header_settings_button)
    private val headerFindFriendsButton: View by bindView(R.id.header_find_friends_button)
    private val headerShareProfileButton: View by bindView(R.id.header_share_profile_button)
    private val metricBar: MetricBar by bindView(R.id.metric_bar)
    private val viewFlipper: ViewFlipper by bindView(R.id.view_flipper)
    private val createMagazineFab: FloatingActionButton by bindView(R.id.create_magazine_fab)
    // Format passed to formatCount when the followers metric arrives.
    private val followersCountFormat: String by bindString(R.string.followers_count_format)

    private val magazineGridPresenter: MagazineGridController
    private val storyboardsPresenter: StoryboardsPresenter

    // The index of each page must match the order in which children are added to viewFlipper: the
    // magazine RecyclerView first, then the storyboards view.
    private var contentPage = ProfileCountType.MAGAZINES

    // Login prompt shown while logged out; removed once a user is signed in
    private var loginView: View? = null

    init {
        // Every bound view lives in this layout, so it is inflated before any of them is used.
        LayoutInflater.from(c).inflate(R.layout.profile_view, this)
        profileHeaderView.onProfileClickListener = {
            startAccountUpdate()
        }
        profileHeaderView.onFollowersClickListener = {
            showFollowers(c)
        }
        profileHeaderView.bindAccount(c)
        headerSettingsButton.setOnClickListener {
            FLPreferenceActivity.start(c)
        }
        headerFindFriendsButton.setOnClickListener {
            openFindFriends()
        }
        headerShareProfileButton.setOnClickListener {
            openShareProfile()
        }

        // The lambda is true only when a user is logged in and the type is magazineCount or
        // packageCount; for example, "videos" is always false and "packageCount" is false while
        // logged out.
        metricBar.addMetrics(listOf(
                Metric("articles"),
                Metric("favorite"),
                Metric("magazineCount"),
                Metric("packageCount"),
                Metric("videos")), {
            !FlipboardManager.instance.user.isLoggedOut && it !in setOf("videos", "favorite", "articles")
        })
        // Seeds the bar from cached counts, defaulting to 0, so values show before the commentary
        // request returns.
        metricBar.updateMetric("favorite", sharedPreferences.getInt("local_like_count", 0))
        metricBar.updateMetric("articles", sharedPreferences.getInt("local_flip_count", 0))
        metricBar.updateMetricValue("packageCount", sharedPreferences.getInt("local_storyboard_count",
                0), true)
        metricBar.updateMetricValue("videos", sharedPreferences.getInt("local_video_count", 0), true)

        val recyclerView = RecyclerView(c)
        // The callback adds the grid's reported count to the number of owned magazines to produce
        // the magazineCount metric.
        magazineGridPresenter = MagazineGridController(recyclerView, true, true, MagazineCountCallback()).apply {
            setListener(MyMagazineActionListener())
        }
        // Tints the FAB icon with the app colour using SRC_IN, so only the icon's opaque pixels
        // take the colour.
        val addColor = color(c, R.color.fab_icon_color)
        createMagazineFab.drawable.setColorFilter(addColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener {
            openCreateMagazine(c)
        }
        // A null remote id on a tapped tile becomes an empty string before the link is opened.
        storyboardsPresenter = StoryboardsPresenter(c) { tileTocSection ->
            SectionLinkOpener.fromRemoteId(tileTocSection.remoteid.orEmpty()).open(c, NAV_FROM_PROFILE)
        }
        // The order of these two addView calls defines the flipper indices that
        // ProfileCountType.index refers to.
        viewFlipper.addView(recyclerView)
        viewFlipper.addView(storyboardsPresenter.view)
        // Forced because contentPage already equals MAGAZINES; without force, setContentPage would
        // return early and never set the FAB visibility, the selected metric or the displayed
        // child.
        setContentPage(contentPage, force = true)

        // The inflated prompt is kept in loginView so onUserChanged can remove it after sign-in;
        // sharing is hidden because there is no profile to share.
        if (isLoggedOut()) {
            loginView = findViewById<ViewStub>(R.id.login_stub).inflate().apply {
                findViewById<View>(R.id.login_button).setOnClickListener {
                    startLogin()
                }
            }
            headerShareProfileButton.visibility = GONE
        }

        metricBar.onMetricClickListener = MetricClickListener()

        headerViewHistoryButton.setOnClickListener { openViewHistory(c) }
    }

    // Also records a tap event tagged with the profile button as its source.
    private fun openViewHistory(c: Context) {
        ViewHistoryActivity.start(c, NAV_FROM_PROFILE_BUTTON)
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.nav_from, NAV_FROM_PROFILE_BUTTON)
            submit()
        }
    }

    override val view: View get() = this

    // Logs entry with the caller's navFrom, then reloads metrics, magazines and storyboards on
    // every bind.
    override fun bind(usageCategory: String, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
        loadCommentary()
        ViewHistoryHelper.showHomeEduTooltip(headerViewHistoryButton)
    }

    override fun reset() {}

    // Both subscriptions are tied to this view's lifecycle through bindLifecycle and are
    // registered again on each attach.
    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        OnboardingManager.userChanged.events().observeOnMain().doOnNext { onUserChanged(it) }.bindLifecycle(this).subscribe()
        ActivityEvents.eventBus.events().ofType(BaseUserService::class.java).observeOnMain().doOnNext { onEventReceived(it) }.bindLifecycle(this).subscribe()
    }

    // Reloads only the page currently shown; other ProfileCountType values do nothing.
    fun reloadCurrentPage() {
        when (contentPage) {
            ProfileCountType.MAGAZINES -> magazineGridPresenter.refresh()
            ProfileCountType.STORYBOARDS -> storyboardsPresenter.load()
            else -> {}
        }
    }

    // The local magazine lists are read before the request, and only the boards come from the
    // network. doOnTerminate runs after success or error, so the grid is always filled, with an
    // empty board list on failure. Example: 3 owned, 2 contributor and 1 valid board give a
    // magazineCount of 6.
    private fun loadMagazines(refreshRemoteId: String?) {
        val user = FlipboardManager.instance.user
        if (user.isLoggedOut) return
        val userMagazines = user.magazines
        val contributorMagazines = user.contributorMagazines

        var smartMagazines: List<TocSection> = emptyList()
        FlipboardManager.instance.flapClient.api.getUserBoards().subscribeOnIo().observeOnMain().doOnNext { response ->
            // Only boards that have both a board id and a remote id are shown
            smartMagazines = response.results.filter { it.boardId.isNullOrEmpty().not() && it.remoteid.isNullOrEmpty().not() }
        }.doOnTerminate {
            magazineGridPresenter.setData(userMagazines, contributorMagazines, smartMagazines)
            refreshRemoteId?.let { magazineGridPresenter.scrollToRemoteId(it)}
            metricBar.updateMetric("magazineCount", userMagazines.size + contributorMagazines.size + smartMagazines.size)
        }.subscribe(ErrorHandler())
    }

    // Storyboards are shown only on success; errors go to ErrorHandler and leave the current list
    // in place.
    private fun loadStoryboards() {
        val user = FlipboardManager.instance.user
        if (user.isLoggedOut) return
        val client = FlipboardManager.instance.flapClient
        client.api.listStoryboards().subscribeOnIo().observeOnMain().doOnNext {
            showStoryboards(it)
        }.subscribe(ErrorHandler())
    }

    // A null response or a null packages list gives an empty list, and packages whose toTocSection
    // returns null are dropped.
    private fun showStoryboards(response: ListStoryboardsResponse?) {
        val items = response?.packages?.mapNotNull {
            it.toTocSection()
        }
        storyboardsPresenter.setItems(items ?: listOf())
    }

    private fun openFindFriends() {
        ActivityNavigator.showFindFriends(activity(this), FlipboardManager.instance.user.uid, NAV_FROM_PROFILE)
    }

    private fun openShareProfile() {
        // Without a "flipboard" account nothing is shared and onShareProfile is not called.
        val account = FlipboardManager.instance.user.getAccount("flipboard") ?: return
        val section = Section(account)
        SocialHelper.shareSection(activity(this), section, NAV_FROM_PROFILE, titleResId = R.string.share_profile)
        onShareProfile()
    }

    private fun startLogin() {
        // The outcome arrives in LoginResultCallback under REQUEST_CODE_PROFILE_LOGIN_CALLBACK.
        AccountLoginActivity.startForResult(activity(this), NAV_FROM_PROFILE, initializedFromBriefing = false,
                requestCode = REQUEST_CODE_PROFILE_LOGIN_CALLBACK, onResult = LoginResultCallback())
    }

    private fun openCreateMagazine(context: Context) {
        // The context must be a FlipboardActivity, otherwise the cast throws ClassCastException.
        showCreateMagazineOptions(context as FlipboardActivity, false, NAV_FROM_PROFILE)
    }

    private fun showFollowers(context: Context) {
        val bottomSheetDialog = BottomSheetDialog(context)
        val user = FlipboardManager.instance.user
        val uid = user.uid
        val account = user.getAccount("flipboard")
        // The account name may be null when no "flipboard" account exists.
        bottomSheetDialog.setContentView(FollowersSheet(context, uid, account?.name).view)
        bottomSheetDialog.show()
        UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).apply {
            submit()
        }
    }

    // Returns false when the page is already shown and force is false; MetricClickListener uses
    // that to refresh instead. The usage event fires only on a real page change, so a forced call
    // for the current page logs nothing. The FAB is visible only on the magazines page while
    // logged in.
    private fun setContentPage(contentPage: ProfileCountType, force: Boolean = false): Boolean {
        if (!force && this.contentPage == contentPage) return false
        if (this.contentPage != contentPage) {
            UsageEvent.create(contentPage.usageType, UsageEvent.EventCategory.profile).apply {
                submit()
            }
        }
        this.contentPage = contentPage
        createMagazineFab.visibility = if (contentPage != ProfileCountType.MAGAZINES || FlipboardManager.instance.user.isLoggedOut) View.GONE else View.VISIBLE
        metricBar.setSelectedMetric(contentPage.metricType)
        viewFlipper.displayedChild = contentPage.index
        return true
    }

    // Acts only when a user is now logged in and the login prompt is still present. The prompt is
    // removed and the magazines page is forced back on. Data is reloaded by LoginResultCallback,
    // not here.
    private fun onUserChanged(ev: Any) {
        profileHeaderView.bindAccount(context)
        if (!isLoggedOut()) {
            loginView?.run {
                (parent as ViewGroup).removeView(this)
                setContentPage(ProfileCountType.MAGAZINES, force = true)
                loginView = null
                headerShareProfileButton.visibility = VISIBLE
            }
        }
    }

    // Magazine requests, title changes and default requests reload the grid, and only
    // MagazineRequest scrolls to a given magazine. SectionsChangedEvent sets "follow" to the
    // section count minus one, for example 5 sections give 4. DefaultUserService re-reads the
    // cached like and flip counts.
    private fun onEventReceived(ev: BaseUserService) {
        when (ev) {
            is MagazineRequest -> {
                loadMagazines(ev.magazineRemoteId)
            }
            is TitlesChangedRequest -> {
                loadMagazines(null)
            }
            is UserDefaultRequest -> {
                loadMagazines(null)
            }
            is SectionsChangedEvent -> {
                metricBar.updateMetric("follow", FlipboardManager.instance.sections.size - 1)
            }
            is ProfileUpdateEvent -> {
                profileHeaderView.bindAccount(context)
            }
            is DefaultUserService -> {
                metricBar.updateMetric("favorite", sharedPreferences.getInt("local_like_count", 0))
                metricBar.updateMetric("articles", sharedPreferences.getInt("local_flip_count", 0))
            }
            else -> {}
        }
    }

    // follow and magazineCount are skipped because they are set from local sections and magazine
    // data instead. The follower count goes to the header without caching. Each other metric
    // stores its raw value in preferences before binding, so the next constructor shows it.
    private fun onMetricCountsChanged(profileMetrics: List<Metric>) {
        profileMetrics.filter { it.type !in setOf("follow", "magazineCount") }.forEach { metric ->
            when (metric.type) {
                "follower" -> profileHeaderView.setFollowersCount(formatCount(followersCountFormat, metric.value))
                "packageCount" -> {
                    sharedPreferences.edit().putInt("local_storyboard_count", metric.raw).apply()
                    metricBar.bindMetricValue(metric, true)
                }
                "favorite" -> {
                    sharedPreferences.edit().putInt("local_like_count", metric.raw).apply()
                    metricBar.bindMetric(metric)
                }
                "articles" -> {
                    sharedPreferences.edit().putInt("local_flip_count", metric.raw).apply()
                    metricBar.bindMetric(metric)
                }
                "videos" -> {
                    sharedPreferences.edit().putInt("local_video_count", metric.raw).apply()
                    metricBar.bindMetricValue(metric, true)
                }
            }
        }
    }

    // Null or empty metric lists are ignored. post defers the update to the view's message queue,
    // so the bar is changed on the UI thread.
    private fun onCommentaryLoaded(result: CommentaryResult) {
        result.profileMetrics?.takeIf {
            it.isNotEmpty()
        }?.run {
            post {
                onMetricCountsChanged(this)
            }
        }
    }

    private fun loadCommentary() {
        val user = FlipboardManager.instance.user
        // The commentary key is built from the user's uid.
        val url = "flipboard-_posts_:m:" + user.uid + "-0"
        FlipboardManager.instance.loadCommentary(listOf(url)) { commentaryResult -> onCommentaryLoaded(commentaryResult) }
        // loadMagazines and loadStoryboards also return early for logged-out users, so only the
        // commentary request runs then.
        if (!user.isLoggedOut) user.fetchMagazines()
        loadMagazines(null)
        loadStoryboards()
    }

    private fun startAccountUpdate() {
        context.startActivity(Intent(context, UpdateAccountActivity::class.java))
    }

    companion object {
        const val NAV_FROM_PROFILE = "profile"
        private const val REQUEST_CODE_PROFILE_LOGIN_CALLBACK = 1234
        private const val NAV_FROM_PROFILE_BUTTON = "profile_icon_button"
    }

    // Ignores cancelled or unfinished logins. On success it returns to the magazines page and
    // reloads everything.
    private inner class LoginResultCallback : (LoginResult) -> Unit {
        override fun invoke(loginResult: LoginResult) {
            if (loginResult.isSignUpOrLoginCompleted) {
                setContentPage(ProfileCountType.MAGAZINES, force = true)
                loadCommentary()
            }
        }

    }

    // Example: 4 owned magazines and a reported count of 2 give a magazineCount of 6.
    private inner class MagazineCountCallback : (Int)->Unit {
        override fun invoke(count: Int) {
            metricBar.updateMetric("magazineCount", FlipboardManager.instance.user.ownedMagazines.size + count)
        }

    }

    // Magazines open directly. Boards open through their remote id, with an empty string when it
    // is null, and other item kinds are ignored.
    private inner class MyMagazineActionListener : MagazineGridController.ItemActionListener {
        override fun onItemAction(magazineGridItem: GridItem) {
            when (magazineGridItem) {
                is GridItem.MagazineItem -> {
                    ActivityNavigator.openMagazine(context, magazineGridItem.magazine, NAV_FROM_PROFILE)
                }

                is GridItem.BoardItem -> SectionLinkOpener.fromRemoteId(magazineGridItem.boardInfo.remoteid.orEmpty()).open(context, NAV_FROM_PROFILE)
                else -> {}
            }
        }
    }

    // Every click is ignored while logged out. The magazine and storyboard metrics switch pages,
    // or refresh the current page when it is already shown. The other metrics open separate
    // screens and return early if the uid or the "flipboard" account is missing.
    private inner class MetricClickListener : (String) -> Unit {
        override fun invoke(metricType: String) {
            val user = FlipboardManager.instance.user
            if (user.isLoggedOut) return
            when (metricType) {
                "magazineCount" -> {
                    if (!setContentPage(ProfileCountType.MAGAZINES)) {
                        magazineGridPresenter.refresh()
                    }
                }
                "packageCount" -> {
                    if (!setContentPage(ProfileCountType.STORYBOARDS)) {
                        storyboardsPresenter.load()
                    }
                }
                "videos" -> {
                    val userId = user.uid ?: return
                    // The list path is URL-encoded, so each slash inside the remote id is written
                    // as %2F.
                    val url = "flipboard/list%2Fvideos%2F$userId"

                    SectionLinkOpener.fromRemoteId(url).open(activity(this@ProfileView), NAV_FROM_PROFILE)
                }
                "articles" -> {
                    // The tap event is submitted before the account check, so it is logged even
                    // when no profile section opens.
                    UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).apply {
                        submit()
                    }
                    val account = user.getAccount("flipboard") ?: return
                    val section = Section(account)
                    SectionLinkOpener.forSection(section).open(context, NAV_FROM_PROFILE)
                }
                "favorite" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).apply {
                        submit()
                    }
                    val userId = user.uid ?: return
                    ActivityNavigator.showLikes(context, userId, NAV_FROM_PROFILE)
                }
            }
        }

    }
}
