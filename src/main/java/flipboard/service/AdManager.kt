package flipboard.service

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import app.ads.FlipLogger
import bus.EventBus
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.MraidAdView
import flipboard.model.Ad
import flipboard.model.FlintObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import observers.ErrorHandler
import util.subscribeOnIo
import java.io.IOException

/**
 * Reports what happens to ads: impressions and placements to the ad server (Flint), clicks and
 * metrics to the tracking URLs the ads carry.
 */
class AdManager {

    /** An ad ready to be placed, with the views made for it before placement. */
    class AdHolder(val ad: Ad, val asset: Ad.Asset? = null) {
        /** The Flint ad to show when this one turns out not to be brand safe. */
        var backupAd: Ad? = null
        var mraidView: MraidAdView? = null
        var floatingView: FloatingViewCoordinator.FloatingView? = null
        /** The view the ad is shown in: the one it was placed in, else the one made for it. */
        var view: View? = null
            get() = field ?: mraidView ?: floatingView?.view
    }

    /** What became of an ad, as reported to the ad server. */
    enum class PlacementEvent(val key: String) {
        IMPRESSION("impression"), UNPLACED("unplaced"), SKIPPED("skipped")
    }

    companion object {
        @JvmField
        val log: FlipLogger = FlipLogger.getOrCreate("ads")

        /** Each ad whose impression or placement is logged. */
        @JvmField
        val adEventBus = EventBus<Ad>()

        /** Requests each tracking URL once, in the background; the answers are not read. */
        @JvmStatic
        fun fireUrls(urls: List<String>?) {
            urls?.forEach { url ->
                val request = try { Request.Builder().url(url).build() } catch (e: IllegalArgumentException) { return@forEach }
                FlipboardManager.instance.networkManager.client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (log.isEnabled()) log.warn("tracking url failed: %s", url)
                    }

                    override fun onResponse(call: Call, response: okhttp3.Response) {
                        response.close()
                    }
                })
            }
        }

        /** Reports one metric of [ad] (a pause, a flip, an expand...) to its URL. */
        @JvmStatic
        fun trackMetric(url: String?, ad: Ad?, async: Boolean, debug: Boolean) {
            if (url == null) return
            if (debug && log.isEnabled()) log.debug("metric %s of ad %s", url, ad?.ad_id)
            fireUrls(listOf(url))
        }

        /**
         * Tells the ad server what became of an ad ([event]) and, for an impression, calls its
         * impression tracking [urls].
         */
        @JvmStatic
        fun logImpression(impressionValue: String?, event: PlacementEvent, urls: List<String>?, fromBriefing: Boolean, ad: Ad?, view: View?) {
            if (ad != null) {
                if (ad.impressionLogged) return
                ad.impressionLogged = true
            }
            if (impressionValue != null) {
                FlintAdService.fetchFlintEvent(impressionValue, event.key, System.currentTimeMillis(), fromBriefing, ad?.impressionReason)
                    .subscribeOnIo().subscribe({}, { ErrorHandler<FlintObject>().onError(it) })
            }
            if (event == PlacementEvent.IMPRESSION) fireUrls(urls)
            ad?.let { adEventBus.post(it) }
        }

        /** Tells the ad server and the click tracking URLs that an ad was tapped. */
        @JvmStatic
        fun logClick(clickValue: String?, clickUrls: List<String>?, flintAd: Ad?, dfpAd: NativeCustomFormatAd?, assetName: String?, fromBriefing: Boolean) {
            if (clickValue != null) {
                FlintAdService.fetchFlintEvent(clickValue, "click", System.currentTimeMillis(), fromBriefing, null)
                    .subscribeOnIo().subscribe({}, { ErrorHandler<FlintObject>().onError(it) })
            }
            if (assetName != null) dfpAd?.performClick(assetName)
            fireUrls(clickUrls)
        }

        /** Tells the ad server how long an ad was in view. */
        @JvmStatic
        fun trackViewed(viewedValue: String, duration: Long, uniquesDisplayedCount: Int?, engagementCount: Int?, fromBriefing: Boolean) {
            FlintAdService.fetchFlintMetric(viewedValue, duration, System.currentTimeMillis(), uniquesDisplayedCount, engagementCount, null, fromBriefing)
                .subscribeOnIo().subscribe({}, { ErrorHandler<FlintObject>().onError(it) })
        }

        /** Opens the page an ad links to. */
        @JvmStatic
        fun openAdUrl(activity: Activity?, section: Section?, flintAd: Ad?, url: String?) {
            if (activity == null || url.isNullOrEmpty()) return
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                log.warn("no app opens %s", url)
            }
        }

        /**
         * The number of items shown between two ads in [sectionId]: the remote pacing, from the
         * insertion range in the list (NGL) or paged layout.
         */
        @JvmStatic
        fun getAdPacing(sectionId: String, adCount: Int, isNgl: Boolean, fromBriefing: Boolean): Int {
            val config = AppConfig.getConfig()
            val key = if (isNgl) "pref_key_ad_insertion_range_override_ngl" else "pref_key_ad_insertion_range_override_flipping"
            val override = FlipboardPrefs.getPreferences().getString(key, null)?.toIntOrNull()?.takeIf { it >= 0 }
            return override ?: if (isNgl) config.adInsertionRangeNGL else config.adInsertionRange
        }
    }
}
