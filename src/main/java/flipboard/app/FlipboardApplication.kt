/*
 * Sets up the process-wide application: the base context gets the locale stored in the
 * "flipboard_settings" preferences, and that locale and the display metrics are re-applied on each
 * configuration change. onCreate starts the session, ad, attribution, link-opening,
 * crash-reporting and activity-event services in a fixed order. A process lifecycle observer
 * starts location updates when the app comes to the foreground and stops them when it goes to the
 * background. startActivity from the application context always gets FLAG_ACTIVITY_NEW_TASK added.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import com.microsoft.appcenter.AppCenter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import flipboard.service.AppSession
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import app.ads.omid.OmidManager
import platform.ContextLocalizer
import app.ads.AdjustTracker
import tools.AdsBootstrap
import app.ads.CrashReporter
import app.ads.CrashReporting
import app.ads.FlipLogger
import app.ads.LocationPrompts
import tools.ReferralTracker
import app.ads.WebLinkOpener
import util.ActivityEvents
import util.AppBundleUtils

class FlipboardApplication : Application() {

    override fun attachBaseContext(base: Context) {
        val sharedPreferences = base.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        // The locale is applied before super attaches the context, so resources resolved through
        // this application use it from the start.
        super.attachBaseContext(ContextLocalizer.applyLocale(base, sharedPreferences))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ContextLocalizer.applyLocale(this, FlipboardPrefs.getPreferences())
        // Display metrics can change with the configuration, so the cached copy is refreshed here.
        AppBundleUtils.displayMetrics = resources.displayMetrics
    }

    override fun onCreate() {
        // Cleared before super.onCreate, so anything started from here on sees a non-test run.
        AppBundleUtils.isUnitTest = false
        super.onCreate()
        AdsBootstrap.initialize()
        AppSession.start(this)
        AdjustTracker.init(this, "APP_TOKEN_PLACEHOLDER")
        WebLinkOpener.initialize(this)
        // Reads the installation id from FlipboardManager.instance. Failures reported through the
        // callback are logged as non-fatal crashes.
        OmidManager.activate(this, FlipboardManager.instance.getInstallationId(), false) { throwable, info ->
            CrashReporter.logNonFatal(throwable, info)
        }
        ReferralTracker.init(this, "REFERRAL_APP_ID_PLACEHOLDER")
        // App Center's service can't be had: the setting points its uploads at this machine, where the reports wait
        AppCenter.setLogUrl(getString(app.res.R.string.app_center_log_url))
        // Crash reporting starts only after the log URL has been set on the line above.
        CrashReporting.initCrashes(this, getString(app.res.R.string.app_center_secret))
        // lifecycleObserver is initialized when the object is constructed, so it is ready here
        // even though it is declared below.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        registerActivityLifecycleCallbacks(ActivityEvents)
    }

    /**
     * Activities started from the application context need [Intent.FLAG_ACTIVITY_NEW_TASK],
     * so it is added on behalf of the caller; a warning is logged so such calls can be found.
     */
    override fun startActivity(intent: Intent) {
        // Built only so the warning carries a stack trace; it is never thrown.
        val unfulfilledExpectation = IllegalArgumentException("Activity started from application context")
        if (FlipLogger.MAIN.isEnabled()) {
            Log.w(FlipLogger.getTag(), "Starting Activity from Application context, we probably don't want this. " +
                    "Adding FLAG_ACTIVITY_NEW_TASK so we don't crash", unfulfilledExpectation)
        }
        // The flag is added whether or not the warning was logged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        super.startActivity(intent)
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        // When the app comes to the foreground, revoked location permission is checked before
        // updates restart.
        override fun onStart(owner: LifecycleOwner) {
            LocationPrompts.checkPermissionRevoked(this@FlipboardApplication)
            LocationPrompts.startLocationUpdates(this@FlipboardApplication)
        }

        override fun onStop(owner: LifecycleOwner) {
            LocationPrompts.stopLocationUpdates(this@FlipboardApplication)
        }
    }
}
