/*
 * Fetches and paces ads for one flipped section and sends ad events out. An instance fetches one
 * ad at a time through FlintAdService and DfpAdHelper, hands each to onAdReceived and queues
 * non-native ones in fullPageAds. The paginator then calls getNextFullPageAd to place them,
 * onPageShown as pages appear, and release when done. onPageShown logs the impression and starts
 * the next fetch, so ads arrive one after another. The companion's static calls serve all
 * sections: they post ad events to the server, fire tracking URLs over the shared HTTP client and
 * compute pacing from config.
 */
package flipboard.service

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.view.View
import app.ads.DfpAdHelper
import app.ads.FlipLogger
import app.ads.omid.AdConfig
import app.ads2.AdHelper
import flipboard.gui.section.Group
import io.reactivex.disposables.Disposable
import util.observeOnMain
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
 * metrics to the tracking URLs the ads carry. An instance ([createForSection]) fetches the ads of
 * a flipped section one after another and paces them over its pages (SectionPaginator places
 * them): native ads among a page's items, the others on a full page of their own.
 */
class AdManager private constructor(
    private val sectionId: String,
    private val viewSize: () -> Point,
    private val onAdReceived: (AdHolder) -> Unit
) {
    /** The page of the last ad seen, -1 before the first. */
    var lastAdIndex = -1
        private set
    /** The page the last ad was placed on, -1 before the first. */
    var lastPlacementPage = -1
        private set
    /** How many ads of the section were seen. */
    var adIndex = 0
        private set
    /** An ad fetch waits for the user's consent answer. */
    var pendingConsent = false
    /**
     * True while a placed brand-safety ad waits on its check; canPlaceFullPageAd stays false until
     * setLoading clears it.
     */
    private var loading = false
    /**
     * Non-native ads in arrival order; getNextFullPageAd always takes the first.
     */
    private val fullPageAds = ArrayList<AdHolder>()
    /**
     * Non-null while a request runs; doFinally resets it to null.
     */
    private var fetch: Disposable? = null
    private var released = false

    /**
     * Asks the ad server for the next ad of the section, as [pageIndex] is shown, [pagesSinceLastAd]
     * after the last ad, at ad position [adPosition] and with the [impressionValue] of the last ad
     * seen; the ad comes to the paginator, paced [getAdPacing] pages after the last one. A fetch
     * already running is not started again.
     */
    fun fetchAd(pageIndex: Int, pagesSinceLastAd: Int, adPosition: Int, impressionValue: String?, groups: List<Group>) {
        // A released manager, or one whose user has ads disabled, never fetches.
        if (released || fetch != null || FlipboardManager.instance.isAdsDisabled()) return
        val section = FlipboardManager.instance.user.getSectionById(sectionId)
        // The request position is one past adPosition, and the DFP ad unit comes from the
        // section's ad hints when it has any.
        val params = AdHelper.buildAdRequestParams(false, false, adPosition + 1, true, section.meta.adHints?.let { DfpAdHelper.findDfpAdUnit(it) }, null)
        // The last ad's impression value goes out with the impression key and the current time;
        // before any ad was seen, all three are null.
        fetch = FlintAdService.fetchFlintAds(sectionId, null, null, pageIndex, impressionValue, impressionValue?.let { PlacementEvent.IMPRESSION.key },
            impressionValue?.let { System.currentTimeMillis() }, pagesSinceLastAd, null, section.meta.rootTopic, null, false, false, params)
            .subscribeOnIo()
            .flatMap { DfpAdHelper.loadAds(it.ads, 0, 0, false, true, false, AdConfig(), section, adIndex + 1) }
            .observeOnMain()
            .doFinally { fetch = null }
            .subscribe({ onAdLoaded(it) }, { log.debug("no ad for %s: %s", sectionId, it.message) })
    }

    private fun onAdLoaded(holder: AdHolder) {
        if (released) return
        // The same pacing sets both minimums; example: adInsertionRange 5 and no override gives 5
        // items and 5 pages.
        val pacing = getAdPacing(sectionId, adIndex, false, false)
        holder.ad.min_items_before_shown = pacing
        holder.ad.min_pages_before_shown = pacing
        holder.ad.item?.adHolder = holder
        // Native ads go only to onAdReceived; full-page ones are also queued for
        // getNextFullPageAd.
        if (!holder.ad.isNative) fullPageAds += holder
        onAdReceived(holder)
    }

    fun canPlaceFullPageAd() = !loading && fullPageAds.isNotEmpty()

    /**
     * The next full-page ad, set to go on the page after [currentPage] and at least its pacing after
     * the last ad, with the asset that fits the page (shown in [view] when given); null while there
     * are not that many pages yet.
     */
    fun getNextFullPageAd(currentPage: Int, view: View?, groups: List<Group>): AdHolder? {
        val next = fullPageAds.firstOrNull() ?: return null
        // Example: currentPage 3, lastAdIndex 2 and pacing 5 give max(4, 8) = 8; with 6 groups
        // that is past the end, so null is returned and the ad stays queued.
        val page = (currentPage + 1).coerceAtLeast(lastAdIndex + next.ad.min_pages_before_shown + 1)
        if (page > groups.size) return null
        fullPageAds.remove(next)
        next.ad.page = page
        lastPlacementPage = page
        val size = viewSize()
        // A fresh holder carries the asset that best fits viewSize, plus the old holder's backup
        // ad, brand-safety keys and view.
        return AdHolder(next.ad, next.ad.getBestAssetToDisplay(size.x, size.y, true)).also {
            it.backupAd = next.backupAd
            it.brandSafetyKeys = next.brandSafetyKeys
            it.view = view ?: next.view
            // An ad with brand-safety keys blocks further full-page placement until the host calls
            // setLoading(false).
            loading = it.brandSafetyKeys != null
        }
    }

    fun onAdPlaced(holder: AdHolder) {
        lastPlacementPage = holder.ad.page
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /** The ad of [holder] found no page: the ad server hears it was not placed. */
    fun discardAd(holder: AdHolder, currentPage: Int, groups: List<Group>) {
        fullPageAds.remove(holder)
        // logImpression marks the ad as logged, so a later onPageShown for it does nothing; no
        // tracking URLs fire for UNPLACED.
        logImpression(holder.ad.impressionValue, PlacementEvent.UNPLACED, null, false, holder.ad, null)
    }

    /**
     * Page [pageIndex] (of [itemCount] items) is shown; when it holds an [ad] not seen before, its
     * impression is logged, [onAdSeen] hears of it, and the next ad is fetched.
     */
    fun onPageShown(pageIndex: Int, ad: Ad?, itemCount: Int, activity: Activity?, view: View?, groups: List<Group>, onAdSeen: (Ad) -> Unit) {
        // Each ad is counted once; impressionLogged is set inside logImpression.
        if (ad == null || ad.impressionLogged) return
        // Pre-increment: the first ad seen gets position 1, and adIndex becomes 1.
        ad.position = ++adIndex
        logImpression(ad.impressionValue, PlacementEvent.IMPRESSION, ad.impression_tracking_urls, false, ad, view ?: ad.item?.adHolder?.view)
        onAdSeen(ad)
        lastAdIndex = pageIndex
        // Never moves back when an earlier page shows an ad.
        lastPlacementPage = lastPlacementPage.coerceAtLeast(pageIndex)
        // pagesSinceLastAd is 0, since an ad was just seen on this page.
        fetchAd(pageIndex, 0, adIndex, ad.impressionValue, groups)
    }

    /** The section's pages are gone: no more ads are fetched or placed. */
    fun release() {
        released = true
        // Disposing the fetch ends it before onAdLoaded can run; its doFinally still clears fetch.
        fetch?.dispose()
        fullPageAds.clear()
    }

    /** An ad ready to be placed, with the views made for it before placement. */
    class AdHolder(val ad: Ad, val asset: Ad.Asset? = null) {
        /** The Flint ad to show when this one turns out not to be brand safe. */
        var backupAd: Ad? = null
        /**
         * Filled before placement when the ad needs an MRAID or floating view; view falls back to
         * these, in that order.
         */
        var mraidView: MraidAdView? = null
        var floatingView: FloatingViewCoordinator.FloatingView? = null
        /** The view the ad is shown in: the one it was placed in, else the one made for it. */
        var view: View? = null
            get() = field ?: mraidView ?: floatingView?.view
        /** What a brand-safety ad must not be shown next to, once known. */
        var brandSafetyKeys: flipboard.model.BrandSafetyKeys? = null
    }

    /** What became of an ad, as reported to the ad server. */
    enum class PlacementEvent(val key: String) {
        /**
         * key is the string sent to the ad server as the event name.
         */
        IMPRESSION("impression"), UNPLACED("unplaced"), SKIPPED("skipped")
    }

    companion object {
        @JvmField
        val log: FlipLogger = FlipLogger.getOrCreate("ads")

        /** The ad manager of the flipped section [sectionId], whose pages are [viewSize]; each ad fetched goes to [onAdReceived]. */
        @JvmStatic
        fun createForSection(sectionId: String, viewSize: () -> Point, onAdReceived: (AdHolder) -> Unit) = AdManager(sectionId, viewSize, onAdReceived)

        /** Each ad whose impression or placement is logged. */
        @JvmField
        val adEventBus = EventBus<Ad>()

        /** Requests each tracking URL once, in the background; the answers are not read. */
        @JvmStatic
        fun fireUrls(urls: List<String>?) {
            // A null list does nothing; a URL OkHttp can't parse is skipped, and the rest are sent
            // asynchronously on the shared client.
            urls?.forEach { url ->
                val request = try { Request.Builder().url(url).build() } catch (e: IllegalArgumentException) { return@forEach }
                FlipboardManager.instance.networkManager.client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (log.isEnabled()) log.warn("tracking url failed: %s", url)
                    }

                    override fun onResponse(call: Call, response: okhttp3.Response) {
                        // The body is closed unread so its connection is released.
                        response.close()
                    }
                })
            }
        }

        /** Reports one metric of [ad] (a pause, a flip, an expand...) to its URL. */
        @JvmStatic
        fun trackMetric(url: String?, ad: Ad?, async: Boolean, debug: Boolean) {
            // A null URL returns quietly; debug adds a log line before the request.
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
            // Only a non-null ad gets the once-only guard; with a null ad the same event can go
            // out again.
            if (ad != null) {
                if (ad.impressionLogged) return
                ad.impressionLogged = true
            }
            // Without an impression value the ad server isn't told; tracking URLs and the bus
            // still are.
            if (impressionValue != null) {
                FlintAdService.fetchFlintEvent(impressionValue, event.key, System.currentTimeMillis(), fromBriefing, ad?.impressionReason)
                    .subscribeOnIo().subscribe({}, { ErrorHandler<FlintObject>().onError(it) })
            }
            // SKIPPED and UNPLACED fire no tracking URLs.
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
            // The DFP ad records its click only when an asset name is given; the click URLs fire
            // either way.
            if (assetName != null) dfpAd?.performClick(assetName)
            fireUrls(clickUrls)
        }

        /** Tells the ad server how long an ad was in view. */
        @JvmStatic
        fun trackViewed(viewedValue: String, duration: Long, uniquesDisplayedCount: Int?, engagementCount: Int?, fromBriefing: Boolean) {
            // Errors go to an ErrorHandler; nothing comes back to the caller.
            FlintAdService.fetchFlintMetric(viewedValue, duration, System.currentTimeMillis(), uniquesDisplayedCount, engagementCount, null, fromBriefing)
                .subscribeOnIo().subscribe({}, { ErrorHandler<FlintObject>().onError(it) })
        }

        /** Opens the page an ad links to. */
        @JvmStatic
        fun openAdUrl(activity: Activity?, section: Section?, flintAd: Ad?, url: String?) {
            // A null activity or an empty URL does nothing; when no app handles the URL, only a
            // warning is logged.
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
            // The override preference must parse as an integer of at least 0; example: "3" gives
            // 3, while "-1" or "abc" falls back to the config value.
            val override = FlipboardPrefs.getPreferences().getString(key, null)?.toIntOrNull()?.takeIf { it >= 0 }
            return override ?: if (isNgl) config.adInsertionRangeNGL else config.adInsertionRange
        }
    }
}
