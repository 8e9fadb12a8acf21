/*
 * Shows the first-launch cover screen, using one of two views chosen by an experiment flag; both
 * continue buttons lead to finishCover. Each lifecycle event for this instance increments a
 * persisted app view count. That count is reported in the enter event and the analytics event sent
 * on every resume. Continuing logs an exit event and then opens onboarding or the topic picker.
 * When the intent asks for it, a referral result that arrives within 2 seconds is handed to
 * referral handling and the cover finishes.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.ads.FirstLaunchHelper2
import app.ads.FlipLogger
import app.ads.ReferralUtils
import app.ads.ViewContextUtils
import app.experiments.Override768Experiment
import flipboard.gui.OnboardingIntroView
import flipboard.gui.OnboardingSplashView
import flipboard.model.LengthenURLResponse
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.toolbox.usage.UsageEvent
import onboarding.OnboardingManager
import util.ActivityEvents
import util.ObservableUtils

/**
 * First-launch cover screen that leads into onboarding or topic picking.
 */
class FirstLaunchCoverActivity: FlipboardActivity() {
    /**
     * Both fields are read from the intent in onCreate, stay null when the extras are absent, and
     * are attached to the enter and exit events.
     */
    private var navFrom: String? = null
    private var partnerId: String? = null

    /**
     * Logs the exit with success 1 before navigating. It does not finish this activity.
     */
    private fun finishCover() {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .apply {
                    set(UsageEvent.CommonEventData.type, "cover")
                    set(UsageEvent.CommonEventData.success, 1)
                    set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                    set(UsageEvent.CommonEventData.partner_id, partnerId)
                    submit()
                }
        if (OnboardingManager.shouldShowOnboarding()) {
            // A null navFrom is passed on as an empty string.
            OnboardingManager.showOnboarding(this, navFrom ?: "")
        } else {
            TopicPickerActivity.start(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backEnabled = false

        val contentView: ViewGroup
        // The flag picks only the view and its click handler; both handlers call finishCover.
        if (Override768Experiment.shouldUseEnthusiastFlow) {
            val introView = OnboardingIntroView(this)
            introView.continueButton.setOnClickListener { onCoverContinueClick(this, it) }
            contentView = introView
        } else {
            val splashView = OnboardingSplashView(this)
            splashView.continueButton.setOnClickListener { onDefaultContinueClick(this, it) }
            contentView = splashView
        }
        setContentView(contentView)

        // Only ActivityEvent items for this instance pass the filter, and each one increments
        // app_view_count. The stream is bound to this activity through ViewContextUtils.bindTo.
        val appViewEvents = ActivityEvents.events
                .filter { it.isSelfAppViewEvent(this) }
                .doOnNext { it.incrementAppViewCount() }
        ViewContextUtils.bindTo(appViewEvents, this).subscribe()

        intent.apply {
            // The extra is removed after the notification is dismissed, so later reads of this
            // intent no longer see it.
            if (getBooleanExtra("extra_from_reminder_notification", false)) {
                FirstLaunchReminderReceiver.dismissNotification()
                removeExtra("extra_from_reminder_notification")
            }
            navFrom = getStringExtra("flipboard_nav_from")
            partnerId = getStringExtra("usage_partner_id")

            // Open the lengthened Play Store referral result, unless it arrives too late.
            if (getBooleanExtra("subscribe_to_play_store_referral", false)) {
                // Taken before subscribing, so the elapsed time covers the whole wait.
                // elapsedRealtime is monotonic and unaffected by clock changes.
                val startTime = SystemClock.elapsedRealtime()
                val referralResults = ObservableUtils.toSingleResult(OnboardingManager.lengthenedSubject)
                        .doOnNext { onLengthenedUrl(startTime, this@FirstLaunchCoverActivity, it) }
                // Errors are swallowed, so a failed lookup leaves the cover on screen.
                ViewContextUtils.bindTo(referralResults, this@FirstLaunchCoverActivity).subscribe({ }, { ignoreError(it) })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reminder is cancelled only when the user is logged in. Otherwise the reminder
        // scheduled in onResume stays.
        if (FlipboardManager.instance.isLoggedIn) {
            FirstLaunchReminderReceiver.cancelReminder(this)
        }
    }

    /**
     * Runs on every resume, so returning to the cover reschedules the reminder and logs another
     * enter event.
     */
    override fun onResume() {
        super.onResume()
        FirstLaunchHelper2.showStartupDialogs(this)
        FirstLaunchReminderReceiver.scheduleReminder(this)

        // This count is kept up to date by the event stream subscribed in onCreate.
        val appViewCount = getAppViewCount()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .apply {
                    set(UsageEvent.CommonEventData.type, "cover")
                    set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                    set(UsageEvent.CommonEventData.partner_id, partnerId)
                    set(UsageEvent.CommonEventData.view_count, appViewCount)
                    submit()
                }
        // The same values go to analytics under the keys source and quantity.
        val bundle = Bundle().apply {
            putString("source", navFrom)
            putInt("quantity", appViewCount)
        }

        FlipboardManager.instance.analytics.logEvent("first_launch_cover", bundle)
    }

    override fun getScreenName() = "firstlaunch_cover"

    private fun getAppViewCount(): Int {
        return FlipboardPrefs.getPreferences().getInt("app_view_count", 0)
    }

    companion object {
        private fun onCoverContinueClick(activity: FirstLaunchCoverActivity, view: View) {
            activity.finishCover()
        }

        private fun onDefaultContinueClick(activity: FirstLaunchCoverActivity, view: View) {
            activity.finishCover()
        }


        private fun ActivityEvents.AppStateEvent.isSelfAppViewEvent(activity: FirstLaunchCoverActivity) =
            this is ActivityEvents.AppStateEvent.ActivityEvent && this.activity == activity

        private fun ActivityEvents.AppStateEvent.incrementAppViewCount() {
            // Reads and then writes back count + 1, for example 3 becomes 4. apply() commits
            // asynchronously.
            val count = FlipboardPrefs.getPreferences().getInt("app_view_count", 0)
            FlipboardPrefs.getPreferences().edit().putInt("app_view_count", count + 1).apply()
        }

        /**
         * The response is handled only if it arrives within 2000 ms of startTime. A result at 1500
         * ms runs referral handling and finishes the cover, while one at 2500 ms is only logged.
         * Exactly 2000 ms still counts as in time.
         */
        private fun onLengthenedUrl(start: Long, activity: FirstLaunchCoverActivity, response: LengthenURLResponse) {
            val elapsed = SystemClock.elapsedRealtime() - start
            if (elapsed > 2000L) {
                if (FlipLogger.MAIN.isEnabled()) {
                    Log.i(FlipLogger.getTag(), "FirstLaunchCoverActivity handle timeout")
                }
                return
            }
            ReferralUtils.handleFlipitReferral(activity, response.result, "firstlaunch", null)
            activity.finish()
        }

        private fun ignoreError(e: Throwable) {}
    }
}
