/*
 * Starts Adjust attribution tracking and records what it reports. init sets up the SDK with deep
 * link and attribution listeners. It tags sessions with the current user's uid and forwards
 * activity resume and pause to Adjust. Attribution updates are saved to preferences as tracker
 * token, campaign and ad group. A deferred deep link is tagged with that token, logged as a usage
 * event, and its from, section and referrer parameters are handed to onboarding.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import onboarding.OnboardingManager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.toolbox.usage.UsageEvent
import util.PreferenceDelegates

object AdjustTracker {
    /**
     * Persisted under adjust_token with a null default. It is written by onAttributionChanged and
     * by the fallback in handleDeeplink, and read when deep links are tagged.
     */
    private val tokenPreference = PreferenceDelegates.preference<String>(FlipboardPrefs.getPreferences(), "adjust_token", null)
    var token: String? by tokenPreference
    /**
     * Campaign and ad group of the last attribution, persisted the same way; within this object
     * only onAttributionChanged writes them.
     */
    private val adCampaignPreference = PreferenceDelegates.preference<String>(FlipboardPrefs.getPreferences(), "adjust_ad_campaign", null)
    private val adGroupPreference = PreferenceDelegates.preference<String>(FlipboardPrefs.getPreferences(), "adjust_ad_group", null)
    var adCampaign: String? by adCampaignPreference
    var adGroup: String? by adGroupPreference

    @JvmStatic
    fun init(application: Application, appToken: String) {
        // Both listeners are set on the config before Adjust.onCreate, so they belong to the
        // configuration the SDK starts with.
        val config = AdjustConfig(application, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
        config.setOnDeeplinkResponseListener { deepLink -> handleDeeplink(false, deepLink) }
        config.setOnAttributionChangedListener { attribution -> onAttributionChanged(attribution) }
        Adjust.onCreate(config)
        addUidParameter(FlipboardManager.instance.user.uid)
        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    private fun handleDeeplink(updatePrefs: Boolean, _deepLink: Uri): Boolean {
        var deepLink = _deepLink
        // Prefers the stored token. When none is stored, the SDK's current attribution token is
        // saved and used, so later links reuse it. Example: a link ending ?from=home with token t1
        // becomes ?from=home&adjust_t=t1. With neither token, the link passes on unchanged.
        val token = token
        if (token != null) {
            deepLink = deepLink.buildUpon().appendQueryParameter("adjust_t", token).build()
        } else {
            val initToken = Adjust.getAttribution().trackerToken
            if (initToken != null) {
                this.token = initToken
                deepLink = deepLink.buildUpon().appendQueryParameter("adjust_t", this.token).build()
            }
        }
        val navFrom = deepLink.getQueryParameter("from")
        val deeplinkSectionId = deepLink.getQueryParameter("section_id")
        val referUrl = deepLink.getQueryParameter("refer_url")
        // Any launch state other than 3 is reported as a new user.
        val newUser = AppLaunchState.getState() != 3

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                .set(UsageEvent.CommonEventData.url, deepLink.toString())
                .set(UsageEvent.CommonEventData.method, if (newUser) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
                .apply {
                    if (navFrom != null) {
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                    }

                    if (deeplinkSectionId != null) {
                        set(UsageEvent.CommonEventData.section_id, deeplinkSectionId)
                    }

                    if (referUrl != null) {
                        set(UsageEvent.CommonEventData.refer_url, referUrl)
                    }

                    submit()
                }

        OnboardingManager.apply {
            setNavFrom(navFrom)
            // Without a section_id, from=home falls back to a fixed home section id; any other
            // from leaves the section id null.
            setSectionId(deeplinkSectionId ?: if (navFrom == "home") "flipboard/coverstories" else null)
            setDeepLinkUrl(deepLink.toString())
            setReferUrl(referUrl)
        }

        val promotionId = deepLink.getQueryParameter("promotion_id")
        // The promotion id is stored only for links that have from=promotion and also carry
        // promotion_id.
        if (navFrom == "promotion" && promotionId != null) {
            FlipboardPrefs.getPreferences().edit().putString("install_promotion_id", promotionId).apply()
        }
        // Returns the flag it was given unchanged; the listener in init passes false.
        return updatePrefs
    }

    private fun onAttributionChanged(attribution: AdjustAttribution) {
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    fun addUniqueIdParameter(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun addUidParameter(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }

    /**
     * Forwards only resume and pause to Adjust, for every activity in the application; the other
     * callbacks do nothing.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityDestroyed(activity: Activity) {}
    }
}
