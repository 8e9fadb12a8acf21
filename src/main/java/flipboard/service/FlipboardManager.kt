package flipboard.service

import android.app.ActivityManager
import android.content.Context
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
import io.reactivex.schedulers.Schedulers
import java.util.UUID

/**
 * The app's manager singleton: made once per process by the core start-up, then reached through
 * [instance].
 */
class FlipboardManager(val appContext: Context) {

    val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    /** The signed-in user, or the anonymous one (uid "0") before an account exists. */
    val user = User(sharedPreferences.getString("uid", null) ?: "0")

    val networkManager = NetworkManager(appContext)

    /** The client of the app's server, made on first use from the base URL in the settings. */
    val flapClient by lazy { FlapClient(FlapEnvironment.getBaseUrl(), networkManager.client) { user.uid } }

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

    val navigationType: NavigationType get() = if (isTablet) NavigationType.TABLET_TOC else NavigationType.HOME_CAROUSEL

    val touchSlop: Int get() = ViewConfiguration.get(appContext).scaledTouchSlop

    private val packageInfo get() = appContext.packageManager.getPackageInfo(appContext.packageName, 0)

    val appVersionName: String get() = packageInfo.versionName ?: ""

    val appVersionCode: Long get() = PackageInfoCompat.getLongVersionCode(packageInfo)

    /**
     * A dotted version such as "4.2.93" as one number that orders as the versions do: each of
     * the first four parts takes three digits; parts that aren't numbers count as 0.
     */
    fun versionNumberOf(version: String): Long {
        val parts = version.split('.')
        return (0 until 4).fold(0L) { number, i -> number * 1000 + (parts.getOrNull(i)?.trim()?.toLongOrNull() ?: 0L).coerceIn(0L, 999L) }
    }

    fun osVersion(): String = Build.VERSION.RELEASE

    fun deviceManufacturer(): String = Build.MANUFACTURER

    fun deviceModel(): String = Build.MODEL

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

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager
            private set

        val isInitialized: Boolean
            get() = ::instance.isInitialized

        /** A Barnes & Noble Nook, whose apps come from its own store. */
        val isNook: Boolean get() = Build.MANUFACTURER.equals("barnesandnoble", ignoreCase = true)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun postOnMain(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    /** Drops [runnable] if it was posted and hasn't run yet. */
    fun removeCallbacks(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }

    /** Runs [block] at once on the main thread, else posts it there. */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    fun runInBackground(block: () -> Unit) {
        Schedulers.io().scheduleDirect(block)
    }

    /** Runs [block] on the main thread once the start-up work now queued there is done. */
    fun runAfterLaunch(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** The typeface of the font family [name]; an unknown family gives the default one. */
    fun getTypeface(name: String): Typeface = Typeface.create(name, Typeface.NORMAL)

    /** Feed items seen in the section lists, kept by section and id. */
    val itemCache = FeedItemStore.ItemCache()
}
