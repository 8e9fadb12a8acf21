/*
 * Entry activity that never shows UI of its own. It initializes core services, then routes to a
 * destination before finishing itself. Users with an account either follow a stored Play Store
 * referral or go to the main screen. Users without one are sent to the startup home screen and get
 * a first-launch reminder scheduled. After routing, it loads user comms and the app config.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.ActivityNavigator
import app.experiments.Override768Experiment
import usage.AdUsageTracker
import app.ads.FlipLogger
import app.ads.ReferralUtils
import app.ads.UserCommsManager
import json.JsonUtils

class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first because every later step reads FlipboardManager.
        CoreInitializer.initialize(this)

        val intent = intent
        val fromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)

        // Only the task root does the launch work, unless started from a custom shortcut.
        if (!isTaskRoot && !fromCustomShortcut) {
            finish()
            return
        }

        if (fromCustomShortcut) {
            (FlipboardManager.instance).launchSource = "app_icon"
        }
        // Tablets follow the user's rotation, phones stay in portrait.
        requestedOrientation = if (FlipboardManager.instance.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Only a launch tagged as coming from the widget is tracked.
        if ("widget" == getIntent().getStringExtra("launch_from")) {
            AdUsageTracker.trackLaunch(getIntent(), null, null, null)
        }

        Override768Experiment.shouldUseEnthusiastFlow

        // Users with an account follow the referral path, and users without one go to startup.
        if (FlipboardManager.instance.hasAccount) {
            val sp = FlipboardManager.instance.sharedPreferences
            val flipitRedirect = sp.getString("key_playstore_flipit_redirect", null)
            // A missing or blank stored redirect gives null, which takes the else branch below.
            val flipitResponse =
                if (flipitRedirect != null && !flipitRedirect.isBlank()) {
                    if (FlipLogger.MAIN.isEnabled()) {
                        Log.i(FlipLogger.getTag(), "LaunchActivity has a playstore referral")
                    }
                    JsonUtils.fromJson(flipitRedirect, LengthenURLResponse::class.java)
                } else {
                    null
                }
            if (ReferralUtils.isValidFlipitResponse(flipitResponse)) {
                if (FlipLogger.MAIN.isEnabled()) {
                    Log.i(FlipLogger.getTag(), "LaunchActivity handling flipit referral")
                }
                ReferralUtils.handleFlipitReferral(this, flipitResponse!!.result, "firstlaunch", null)
                // The stored redirect is removed after it is handled, so the referral runs only
                // once.
                val editor = sp.edit()
                editor.remove("key_playstore_flipit_redirect")
                editor.apply()
            } else {
                if (FlipLogger.MAIN.isEnabled()) {
                    Log.i(FlipLogger.getTag(), "LaunchActivity - either no or not a valid lengthenURLResponse")
                }
                // The extra asks the main screen to subscribe to the Play Store referral.
                val primaryIntent = ActivityNavigator.createIntent(this)
                primaryIntent.putExtra("subscribe_to_play_store_referral", true)
                startActivity(primaryIntent)
            }
        } else {
            // A first launch goes straight to the home screen with no transition animation.
            startActivity(intentFor(this, "startup"))
            overridePendingTransition(0, 0)
            FirstLaunchReminderReceiver.scheduleReminder(this) // its notification leads to the first-launch cover
        }

        UserCommsManager.initFromStorage(this)
        UserCommsManager.fetchUserComms()
        // The server's config: the home screen's launch prompts and the launcher entries read it.
        AppConfig.load(applicationContext)

        // Finishes in every branch that gets this far, after the next activity has been started.
        finish()
    }

    companion object {
        @JvmStatic
        fun intentFor(context: Context, navFrom: String): Intent {
            // The home carousel is used only for HOME_CAROUSEL navigation, and every other type
            // goes to TabletTocActivity.
            return when (FlipboardManager.instance.navigationType) {
                FlipboardManager.NavigationType.HOME_CAROUSEL -> HomeCarouselActivity.createIntent(context, navFrom)
                else -> TabletTocActivity.createIntent(context)
            }
        }
    }
}
