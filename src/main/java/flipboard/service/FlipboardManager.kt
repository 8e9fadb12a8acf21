/*
 * Holds the process-wide state that other code reaches through instance: the settings file, the
 * current User, the network and server clients and a main-thread handler, along with many small
 * getters for screens. Each construction sets instance and counts a launch; AppSession.start makes
 * one per application. setUserFromInfo and resetData replace the user, and everything that reads
 * user through the manager, the server client's uid lambda included, follows the new one. Settings
 * changes are republished by key on preferencesEventBus.
 */
package flipboard.service

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.pm.PackageInfoCompat
import app.ads.FlipLogger
import experiments.ExperimentLogger
import flipboard.activities.LaunchActivity
import io.reactivex.schedulers.Schedulers
import java.util.UUID

/**
 * The app's manager singleton: made once per process by the core start-up, then reached through
 * [instance].
 */
class FlipboardManager(val appContext: Context) {

    /**
     * One private preferences file holds the uid, launch count, installation id and app switches;
     * resetData clears all of them at once.
     */
    val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    /** The signed-in user, or the anonymous one (uid "0") before an account exists. */
    var user = User(sharedPreferences.getString("uid", null) ?: User.ANONYMOUS_UID)
        /**
         * Only setUserFromInfo and resetData replace the user; other code changes it through its
         * own methods.
         */
        private set

    /**
     * Its client is the base OkHttp client that flapClient builds on.
     */
    val networkManager = NetworkManager(appContext)

    /** The client of the app's server, made on first use from the base URL in the settings. */
    val flapClient by lazy { FlapClient(FlapEnvironment.getBaseUrl(), networkManager.client) { user.uid } }

    /**
     * Initializers and init blocks run in declaration order, so when instance is set here, the
     * members declared below this block are still unset; the second init block further down
     * registers the settings listener after them.
     */
    init {
        instance = this
        sharedPreferences.edit().putInt("launch_count", launchCount() + 1).apply()
    }

    val resources: Resources get() = appContext.resources

    /** Tablets are the devices whose smallest width is 600dp or more. */
    val isTablet: Boolean get() = resources.configuration.smallestScreenWidthDp >= 600

    val isRightToLeft: Boolean get() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    val isLoggedIn: Boolean get() = user.isLoggedIn

    /** Where this launch came from ("app_icon" for a custom shortcut), for the launch's usage events. */
    var launchSource: String? = null

    /** The home screens: the carousel of favorites on phones, the table of contents on tablets. */
    enum class NavigationType { HOME_CAROUSEL, TABLET_TOC }

    /**
     * Derived from isTablet, so a configuration that crosses 600dp switches the home screen type.
     */
    val navigationType: NavigationType get() = if (isTablet) NavigationType.TABLET_TOC else NavigationType.HOME_CAROUSEL

    val touchSlop: Int get() = ViewConfiguration.get(appContext).scaledTouchSlop

    /**
     * Queried from the package manager on each access; both version getters below call it
     * separately.
     */
    private val packageInfo get() = appContext.packageManager.getPackageInfo(appContext.packageName, 0)

    /**
     * A null versionName becomes the empty string, which versionNumberOf turns into 0.
     */
    val appVersionName: String get() = packageInfo.versionName ?: ""

    val appVersionCode: Long get() = PackageInfoCompat.getLongVersionCode(packageInfo)

    /**
     * A dotted version such as "4.2.93" as one number that orders as the versions do: each of
     * the first four parts takes three digits; parts that aren't numbers count as 0.
     */
    fun versionNumberOf(version: String): Long {
        val parts = version.split('.')
        // For "4.2.93" the fold gives 4, then 4002, then 4002093, and the missing fourth part
        // makes it 4002093000. Parts above 999 are clamped, so "1.1000" and "1.999" compare equal;
        // negative parts become 0, and a fifth part is ignored.
        return (0 until 4).fold(0L) { number, i -> number * 1000 + (parts.getOrNull(i)?.trim()?.toLongOrNull() ?: 0L).coerceIn(0L, 999L) }
    }

    fun osVersion(): String = Build.VERSION.RELEASE

    fun deviceManufacturer(): String = Build.MANUFACTURER

    fun deviceModel(): String = Build.MODEL

    /** The app's version, as a crash report names it. */
    class AppInfo(private val versionName: String, private val versionCode: Long) {
        fun versionString() = "$versionName ($versionCode)"
    }

    fun appInfo() = AppInfo(appVersionName, appVersionCode)

    /** The system and device a crash report came from. */
    fun systemInfo() = "Android ${osVersion()} (API ${Build.VERSION.SDK_INT}), ${deviceManufacturer()} ${deviceModel()}, ${deviceVariant()}"

    /** The screen's size and density, and whether the app takes it for a tablet. */
    fun displayInfo() = resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels} px, ${it.densityDpi} dpi, ${if (isTablet) "tablet" else "phone"}" }

    /** What the app was doing before a crash: its latest requests, newest first. */
    fun crashInfo() = flipboard.io.RequestLogs.recentRequests().take(5).joinToString(", ") { it.url ?: "" }

    /**
     * Infix and binds tighter than !=, so this tests the debuggable bit of the installed package's
     * flags, which comes from how the package was built.
     */
    fun isDebugBuild() = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** Animations are off when the system's animator duration scale is 0. */
    fun isAnimationEnabled() = Settings.Global.getFloat(appContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    fun isLowPerformanceMode() = (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice

    /** The number of times the app was started, this one included. */
    fun launchCount(): Int = sharedPreferences.getInt("launch_count", 0)

    /** The active network (its type, whether it is connected), as the system reports it. */
    fun getNetworkInfo() = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    fun logger(): FlipLogger = FlipLogger.MAIN

    private var reloggingIn = false

    /** Whether a sign-in to a service is being redone, so that a second prompt isn't started. */
    fun isReloggingIn() = reloggingIn

    fun setReloggingIn(reloggingIn: Boolean) {
        this.reloggingIn = reloggingIn
    }

    /** An id made on first use and kept in the settings, so it stays the same across restarts. */
    fun getInstallationId(): String =
        sharedPreferences.getString("installation_id", null)
            ?: UUID.randomUUID().toString().also { sharedPreferences.edit().putString("installation_id", it).apply() }

    /**
     * instance is lateinit: reading it before the first FlipboardManager is constructed throws,
     * which is why AppSession checks isInitialized first.
     */
    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager
            /**
             * Only the init block assigns it.
             */
            private set

        /**
         * True once any manager was constructed in this process, whether or not it belongs to the
         * current application.
         */
        val isInitialized: Boolean
            get() = ::instance.isInitialized

        /** A Barnes & Noble Nook, whose apps come from its own store. */
        val isNook: Boolean get() = Build.MANUFACTURER.equals("barnesandnoble", ignoreCase = true)
    }

    /**
     * Bound to the main looper, so everything posted through the methods below runs on the UI
     * thread in posting order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun postOnMain(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        // The delay counts from now; removeCallbacks with the same runnable instance cancels it.
        mainHandler.postDelayed(runnable, delayMillis)
    }

    /** Drops [runnable] if it was posted and hasn't run yet. */
    fun removeCallbacks(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }

    /** Runs [block] at once on the main thread, else posts it there. */
    fun runOnMain(block: () -> Unit) {
        // Only the main thread runs the block inline; any other thread, even one with its own
        // looper, posts it.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    fun runInBackground(block: () -> Unit) {
        // Runs on RxJava's IO scheduler, the same pool that AppConfig.load uses.
        Schedulers.io().scheduleDirect(block)
    }

    /** Runs [block] on the main thread once the start-up work now queued there is done. */
    fun runAfterLaunch(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** The typeface of the font family [name]; an unknown family gives the default one. */
    fun getTypeface(name: String): Typeface = Typeface.create(name, Typeface.NORMAL)

    /** Whether the user has an account of the app's own (signed in, not the anonymous user). */
    val hasAccount: Boolean get() = isLoggedIn

    /** The bug report shortcut (volume down twice) is on while this setting is. */
    fun isVolumeShortcutEnabled() = sharedPreferences.getBoolean("pref_key_volume_shortcut_report_bug", false)

    /** The screens of this usage session; it ends after a long time away from the app. */
    val usageSession = UsageSession()

    /**
     * Shared by the appSession and crashInfo views below. breadcrumbs is a synchronized list, so
     * single adds and clears from different threads are serialized, while iterating it still needs
     * a lock on the list itself.
     */
    class UsageSession {
        @JvmField var lastEnteredScreen: String? = null
        @JvmField val breadcrumbs: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

        // Clears in place, so holders of the breadcrumbs list see it empty rather than keeping an
        // old copy.
        fun end() {
            lastEnteredScreen = null
            breadcrumbs.clear()
        }

        /** The session went past its first screen: the app was not just started into the screen that asks. */
        fun hasStarted() = breadcrumbs.size > 1
    }

    /* The names the flip view's pages (SectionPaginator) read these by. */
    /** The session of [usageSession], as the app's session. */
    val appSession: UsageSession get() = usageSession
    /** What a crash report tells of the session: its screens ([UsageSession.breadcrumbs]). */
    val crashInfo: UsageSession get() = usageSession
    val launchCount: Int get() = launchCount()
    /** A tablet's screen, where pages hold more. */
    val isLargeLayout: Boolean get() = isTablet
    /** The layouts a section's page can take. */
    val pageTemplates: List<flipboard.model.SectionPageTemplate> get() = flipboard.gui.section.SectionTemplates.defaults

    /**
     * Holds only the activity in front; activityStopped clears it only for the same instance.
     */
    private var resumedActivity: android.app.Activity? = null

    /** The activity last resumed and not yet stopped, or null while none is in front. */
    fun currentActivity(): android.app.Activity? = resumedActivity

    /** Started activities are counted by util.ActivityEvents; the manager keeps only the one in front. */
    fun activityStarted(activity: android.app.Activity) {}

    fun activityResumed(activity: android.app.Activity) {
        resumedActivity = activity
    }

    fun activityStopped(activity: android.app.Activity) {
        // The identity check keeps a newer activity that resumed before this one stopped, as
        // happens when one screen opens another.
        if (resumedActivity === activity) resumedActivity = null
    }

    /** This build is the app itself, not its Briefing edition, so Briefing's Plus features are off. */
    fun isBriefingPlus() = false

    /** Signed-in users may mute authors and sources. */
    val isMuteAllowed: Boolean get() = isLoggedIn

    /**
     * Guarded by synchronized in getConfigService, so lookups from any thread share one object per
     * service id.
     */
    private val configServices = HashMap<String, flipboard.model.ConfigService>()

    /** How the app treats [service] ("flipboard" when none is named); one object per service. */
    fun getConfigService(service: String?): flipboard.model.ConfigService = synchronized(configServices) {
        // A null service falls back to the default key, so null and that default share one object;
        // the id is set once, when the object is made.
        configServices.getOrPut(service ?: "flipboard") { flipboard.model.ConfigService().also { it.id = service ?: "flipboard" } }
    }

    val itemService = ItemService()
    // Members of the settings screens, the experiments and the issue report
    /** The debug settings (tools, ads, labs, experiments) show in debuggable builds. */
    fun isDebugEnabled() = isDebugBuild()

    /**
     * Follows isDebugEnabled, which is whether the build is debuggable.
     */
    fun isExperimentOverrideEnabled() = isDebugEnabled()

    /** An experiment group was overridden: exposures are logged again under the new group. */
    fun onExperimentOverrideChanged(activity: Activity) {
        // Clearing the logger's record lets each experiment's exposure be logged again.
        ExperimentLogger.clear()
    }

    /** The user has used the flipping display (pref "has_seen_flipping"). */
    fun hasSeenFlipping() = sharedPreferences.getBoolean("has_seen_flipping", false)

    /** The configuration allows only the scrolling display (NGL): there is no display mode to choose. */
    fun isNglEnabled() = AppConfig.getConfig().forceNgl

    /** Forgets the user's data and settings, then starts the app again from its launch screen. */
    fun resetData(activity: Activity?) {
        // Sections and favourites are cleared first, then the settings with the uid, so the
        // anonymous user made next is also what a restart would load.
        user.clearSections()
        flipboard.io.FavoritesRepository.clearFavorites()
        sharedPreferences.edit().clear().apply()
        user = User(User.ANONYMOUS_UID)
        val context = activity ?: appContext
        // NEW_TASK lets a non-activity context start it, and CLEAR_TASK removes the existing back
        // stack so no screen of the old user stays.
        context.startActivity(Intent(context, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * An unknown setting key shows the key itself as its title.
     */
    fun getPushNotificationSettingTitle(setting: String): String = AppConfig.getConfig().pushNotificationSettingTitles[setting] ?: setting

    /** The briefing build of the app (its package name ends in "briefing"). */
    fun isBriefingApp() = appContext.packageName.endsWith("briefing")

    fun deviceVariant(): String = Build.PRODUCT
    /** Ads are off when the "enable ads" setting (a developer switch, on by default) is off. */
    fun isAdsDisabled() = !sharedPreferences.getBoolean("pref_key_enable_ads", true)
    /** Makes the account that a sign-in or sign-up answered with the app's user, kept in the settings. */
    fun setUserFromInfo(info: flipboard.model.UserInfo) {
        val uid = info.userid.toString()
        // Stored first so that a restart loads this user.
        sharedPreferences.edit().putString("uid", uid).apply()
        // From here on, the server client's uid lambda sends the new id.
        user = User(uid)
        flipboard.io.FavoritesRepository.clearFavorites() // home favourites are the new user's
        // Called on the new user object, before its account is set below.
        user.fetchFollowedSections()
        // The account copies the server's profile under the app's own account key, the one that
        // isGuest and keepAccountInfo look up.
        user.updateAccount(Account("flipboard", Account.UserService().apply {
            userid = uid
            name = info.realName
            username = info.username
            email = info.email
            profileImageUrl = info.image
            description = info.description
        }))
        // Posted last, so listeners see the user with its account in place.
        onboarding.OnboardingManager.userChanged.post(user)
    }

    /** Saves the user's profile on the server and keeps what it answers in the account; a refusal ends the stream with its message. */
    fun updateAccountInfo(name: String, imageUrl: String?, description: String, username: String): io.reactivex.Observable<flipboard.model.UserInfo> =
        flapClient.api.updateAccountProfile(name, imageUrl, description, username, false)
            .map { if (it.success) it.also(::keepAccountInfo) else throw java.io.IOException(it.errormessage) }

    /**
     * Does nothing when the user has no account of the app's own, as for a guest; the server's
     * answer is then not kept locally.
     */
    private fun keepAccountInfo(info: flipboard.model.UserInfo) {
        val account = user.getAccount("flipboard") ?: return
        // Only these four fields change; the email and the user id keep their stored values.
        account.userService.apply { this.name = info.realName; this.username = info.username; profileImageUrl = info.image; this.description = info.description }
        user.updateAccount(account)
    }

    /** [url] with the user's id added, for pages of the server that show the user's own account. */
    fun getAuthenticatedUrl(url: String?): String? =
        url?.let { android.net.Uri.parse(it).buildUpon().appendQueryParameter("userid", user.uid).build().toString() }

    /** Signed-in users are bucketed in experiments; others are not. */
    val isSignedOut: Boolean get() = !isLoggedIn

    /** A user without an account of the app's own. */
    fun isGuest(): Boolean = user.getAccount("flipboard") == null

    /**
     * Null for a signed-out user, so callers can tell a real account id from the anonymous uid.
     */
    val userId: String? get() = user.uid.takeIf { isLoggedIn }


    /** False once the configuration asks for a newer version of the app than this one. */
    val isCompatible: Boolean
        get() = AppConfig.getConfig().appMinimumVersion?.let { versionNumberOf(appVersionName) >= versionNumberOf(it) } ?: true
    /* Members the feed updater and the home carousel read. */
    /** The service a section's feed comes from: "auth/twitter/..." is Twitter's, "flipboard/topic/..." Flipboard's. */
    fun serviceOf(sectionId: String): String = sectionId.removePrefix("auth/").substringBefore('/')

    /** The section's feed comes from another service than Flipboard, which takes the user's account there. */
    fun hasAccountFor(sectionId: String) = serviceOf(sectionId) != "flipboard"

    /** Forgets the user's state here, as the server asks when it reset the user. */
    fun resetUser() {
        // Only the sections are cleared; the uid, settings and favourites stay as they are.
        user.clearSections()
    }

    /** Board rows without a summary show none instead of the placeholder text. */
    fun isPlaceholderSummaryHidden() = sharedPreferences.getBoolean("hide_placeholder_summary", false)

    /** The keys of the settings, as they change. */
    val preferencesEventBus = bus.EventBus<String>()

    /**
     * Held in a field because SharedPreferences keeps its listeners weakly, so one made inline
     * could be collected and stop firing; the null key reported when the whole file is cleared is
     * not posted.
     */
    private val preferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> key?.let { preferencesEventBus.post(it) } }

    init {
        // This second init block runs after every property declared above it, including
        // preferencesEventBus and the listener it registers.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferencesListener)
    }

    /** Search on the app's server, for the screens that look up sections. */
    val searchClient by lazy { SearchClient(flapClient.api) }
    /** Feed items seen in the section lists, kept by section and id. */
    val itemCache = FeedItemStore.ItemCache()

    /**
     * Made on first request and reused afterwards, so at most one audio item plays at a time
     * across the app.
     */
    private val audioPlaybackController by lazy { AudioPlaybackController() }

    /** The one player for audio items. */
    fun audioPlayer() = audioPlaybackController

    /** Pages aren't swiped while a screen reader explores by touch; its gestures would turn them. */
    fun shouldDisableSwipe() =
        (appContext.getSystemService(Context.ACCESSIBILITY_SERVICE) as android.view.accessibility.AccessibilityManager).isTouchExplorationEnabled
    /** The table of contents is kept on this device, not read from the server's account, so an accepted invite leaves nothing to reload. */
    fun needsAccountRefresh() = false

    /** Reads the user's favourites from the server again. */
    fun refreshAccount() = flipboard.io.FavoritesRepository.refreshFavorites()
    /** Searches the search screen suggests. */
    val trendingSearches: List<String> get() = AppConfig.getConfig().trendingSearches
    /** The analytics SDK's event log (a stand-in: nothing is sent). */
    val analytics get() = platform.Analytics

    /** Set while a screen runs a transition that the back key must not cut short. */
    var isBusy = false

    /** The first launch goes from the cover to the topic picker. */
    val isTopicPickerEnabled: Boolean get() = true

    /**
     * Followed means found among the user's stored sections.
     */
    fun isSectionFollowed(remoteId: String?) = user.findSection(remoteId) != null

    /** The sections a new user is to start with, gathered before the first launch sets them up. */
    val pendingSections: MutableSet<flipboard.model.FirstRunSection> = LinkedHashSet()

    /** The bold face that names (authors, magazines) take in attributions, and comment rows mark a vote with. */
    fun getAdsTypeface(): Typeface = Typeface.DEFAULT_BOLD
    /** The sections the user follows. */
    val sections: List<Section> get() = user.sections

    /** Fetches the commentary of the items [oids] (with a profile's counts); [onLoaded] hears it on the main thread. */
    fun loadCommentary(oids: List<String>, onLoaded: (flipboard.model.CommentaryResult) -> Unit) {
        // Subscribes on IO and delivers on the main thread; onLoaded runs only for emitted
        // results, and failures go to ErrorHandler.
        flapClient.api.getCommentary(oids, false)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : observers.ErrorHandler<flipboard.model.CommentaryResult>() {
                override fun onNext(value: flipboard.model.CommentaryResult) = onLoaded(value)
            })
    }

    /** The notifications list, the main feed and the unread count. */
    val feedManager = FeedManager()

    /** The notifications [section] shows have been seen: those pushed to the device are taken down. */
    fun processNotifications(section: Section, items: List<flipboard.model.FeedItem>) {
        // Cancels every notification the app posted at once, not only those of this section.
        androidx.core.app.NotificationManagerCompat.from(appContext).cancelAll()
    }

    // Members of the comment thread
    /** The plain layout manager scrolls right on the platforms this build runs on. */
    fun needsFixedLayoutManager() = false

    /** Fetches the commentary of items. */
    val socialCardFetcher = SocialCardFetcher()
    /** Ads are shown: the "enable ads" setting is on. */
    val isAdsEnabled: Boolean get() = !isAdsDisabled()

    /** The user restricted the app's background work (Android 9 and later). */
    val isRestricted: Boolean
        get() = Build.VERSION.SDK_INT >= 28 && (appContext.getSystemService(android.app.ActivityManager::class.java)?.isBackgroundRestricted ?: false)

    // The developer screens (layout density, layout templates)
    /** The application's context, as the screens written in Java read it. */
    val context: Context get() = appContext

    /** The face text takes where no font is named. */
    val defaultTypeface: Typeface get() = Typeface.DEFAULT

    /** The layout templates screen shows each template's landscape preview beside the portrait one. */
    var showAlternatePreview = true

    /** A section that left the screen and isn't followed: its items are dropped, so it is fetched anew when opened again. */
    fun clearSectionState(section: Section?, state: android.os.Bundle?) {
        // Only a section missing from the user's list loses its items, so leaving a followed
        // section keeps its feed for next time.
        if (section != null && user.findSection(section.remoteId) == null) section.setTrailingItems(emptyList())
    }

    /** The app's text face, which the snackbars of its Java screens use. */
    fun getTypeface(): Typeface = defaultTypeface

    /** The size (px) of the app's large text, which a video's description is shown in. */
    val largeFontSize: Int get() = appContext.resources.getDimensionPixelSize(app.res.R.dimen.large_font_size)

    /** The face that author and publisher names take: the bold face of attributions. */
    val authorTextStyle: Typeface get() = getAdsTypeface()
}
