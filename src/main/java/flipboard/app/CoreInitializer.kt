/*
 * A ContentProvider whose only real work is in onCreate: it uses the provider startup to
 * initialize the app's core services. Its query, insert, update, delete and getType methods serve
 * no data. initializeServices is guarded by isInitialized, so only the first call does any work,
 * whether it comes from the provider or from the static initialize. The order matters: remote
 * config and the logger come first, then FlipboardManager, then UsageManager built on that
 * manager's network client, then widgets, and after those the button, analytics, ad SDK and push
 * setup. Any Throwable is rethrown as a RuntimeException whose message says whether the call came
 * off the main thread.
 */
package flipboard.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import app.button.ButtonLinkOpener
import platform.AnalyticsInit
import platform.PushRegistrar
import settings.ButtonSettings
import app.ads.FlipLogger
import usage.UsageManager

/**
 * [ContentProvider] used to initialize the app's core services at startup.
 */
class CoreInitializer : ContentProvider() {

    override fun onCreate(): Boolean {
        // The provider's context must be set here; the !! throws if it is missing.
        val context = context!!
        initializeServices(context)
        return true
    }

    /**
     * This provider serves no content: query and getType return null, insert returns null, and
     * delete and update report 0 rows.
     */
    override fun query(uri: Uri, strings: Array<out String>?, s: String?, strings1: Array<out String>?, s1: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, s: String?, strings: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, contentValues: ContentValues?, s: String?, strings: Array<out String>?): Int {
        return 0
    }

    companion object {
        /**
         * Becomes true once the core managers exist; from then on initializeServices returns
         * without doing anything.
         */
        @JvmStatic
        var isInitialized = false

        /**
         * Entry point reachable from Java; it shares the same guard, so calling it after the
         * provider has run has no effect.
         */
        @JvmStatic
        fun initialize(context: Context) {
            initializeServices(context)
        }

        fun initializeServices(context: Context) {
            if (!isInitialized) {
                try {
                    val applicationContext = context.applicationContext
                    FirebaseRemoteConfig.getInstance().fetchAndActivate()
                    FlipLogger.initialize(applicationContext)

                    // The manager makes its own network client and posts to the main looper.
                    FlipboardManager(applicationContext)
                    // FlipboardManager.instance must already exist here, because UsageManager
                    // takes the manager's network client as its store.
                    val usageStore = FlipboardManager.instance.networkManager.client
                    UsageManager(applicationContext, usageStore)
                    // UsageEvent receives the manager just created, so events are recorded through
                    // it from this point.
                    UsageEvent.setUsageManager(UsageManager.instance)
                    FlipboardWidgetManager(applicationContext)
                    // Set before the remaining SDK setup, so a repeat call returns early even if
                    // one of the later steps throws.
                    isInitialized = true
                    ButtonLinkOpener.configureButton(context)

                    AnalyticsInit.init(applicationContext)
                    ButtonSettings.load()

                    // The Amazon ad key depends on whether this is a debug build.
                    val amazonAppKey: String
                    if (FlipboardManager.instance.isDebugBuild()) {
                        amazonAppKey = "AMAZON_APP_KEY_PLACEHOLDER_A"
                    } else {
                        amazonAppKey = "AMAZON_APP_KEY_PLACEHOLDER_B"
                    }

                    AdRegistration.getInstance(amazonAppKey, context)
                    // Declares MRAID versions 1.0 to 3.0 as supported and switches to the custom
                    // MRAID policy.
                    AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                    AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)

                    // MoPub starts only when remote app config does not disable mediation; its ad
                    // unit id is chosen by build type, just like the Amazon key.
                    if (!AppConfig.getConfig().disableMoPubMediation) {
                        val mopubBannerId: String
                        if (FlipboardManager.instance.isDebugBuild()) {
                            mopubBannerId = "MOPUB_AD_UNIT_ID_PLACEHOLDER_A"
                        } else {
                            mopubBannerId = "MOPUB_AD_UNIT_ID_PLACEHOLDER_B"
                        }
                        val sdkConfiguration = SdkConfiguration.Builder(mopubBannerId).build()
                        MoPub.initializeSdk(context, sdkConfiguration, null)
                    }

                    PushRegistrar.register(context)
                } catch (e: Throwable) {
                    // Compares the calling thread with the main looper's thread only to choose the
                    // message; the original throwable stays attached as the cause.
                    val currentThread = Thread.currentThread()
                    val mainThread = Looper.getMainLooper().thread
                    val message = (
                            if (mainThread != currentThread) "Called from wrong thread ($currentThread instead of $mainThread)"
                            else "Something went wrong while initializing")
                    throw RuntimeException(message, e)
                }
            }
        }
    }
}
