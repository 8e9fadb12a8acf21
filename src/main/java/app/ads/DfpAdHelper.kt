/*
 * Chooses the ad to place from the ad server's list. Redirect ads are logged as unplaced, and the
 * rest are filtered by validity, the video cap and the size switches of AdConfig. The first ad
 * left is wrapped in an AdHolder, with the second as its backup. findDfpAdUnit picks the ad unit
 * from a section's hints, and DfpSettings can swap in another unit id.
 */
package app.ads

import app.ads.omid.AdConfig
import app.ads2.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.AdUnit
import flipboard.service.AdManager
import flipboard.service.AdManager.AdHolder
import flipboard.service.DfpSettings
import flipboard.service.Section
import io.reactivex.Observable

/**
 * Turns the ad server's answer into an ad to place. Ads that redirect to the Google ad server
 * (GAM) need its SDK, which this build only has a stand-in for; they are reported as unplaced
 * and the first Flint ad is used.
 */
object DfpAdHelper {

    /** The GAM ad unit among a section's ad hints, with the debug override's unit id if one is set. */
    @JvmStatic
    fun findDfpAdUnit(adHints: List<AdUnit>): AdUnit? {
        // The first hint with a non-empty unit id wins. When there is no such hint the result is
        // null, even if an override is set.
        val adUnit = adHints.firstOrNull { !it.unit_id.isNullOrEmpty() } ?: return null
        val override = DfpSettings.getGamAdUnit() ?: return adUnit
        // A new unit is built so the hint itself is left unchanged; it takes the override id and
        // keeps the hint's key-values.
        return AdUnit().apply {
            unit_id = override
            kvs = adUnit.kvs
        }
    }

    /**
     * The ad of [ads] to place as a holder, with the next Flint ad kept as its brand-safety backup;
     * an error when none can be shown.
     */
    @JvmStatic
    fun loadAds(
        ads: List<Ad>,
        numPickedTargetingKeywords: Int,
        cursorTargetingInt: Int,
        fromBriefing: Boolean,
        isPersistentVideoCapElapsed: Boolean,
        isNgl: Boolean,
        adConfig: AdConfig,
        section: Section,
        adIndex: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdHolder> {
        // Ads with sub_type "dfp_redirect" go to redirects and every other ad goes to flintAds,
        // each keeping its order.
        val (redirects, flintAds) = ads.partition { it.sub_type == "dfp_redirect" }
        redirects.forEach { AdManager.logImpression(it.impressionValue, AdManager.PlacementEvent.UNPLACED, null, fromBriefing, it, null) }
        // A persistent video ad is kept only once its cap has elapsed, and sized MRAID ads need
        // their size switched on in AdConfig.
        val placeable = flintAds.filter { it.isValid && (isPersistentVideoCapElapsed || !it.isDfpPersistentVideo) && fitsConfig(it, adConfig) }
        // An empty result fails the stream with a NoSuchElementException that names the section.
        val ad = placeable.firstOrNull() ?: return Observable.error(NoSuchElementException("No ad to place in ${section.remoteId}"))
        // The ad's item points back at its ad, so FeedItemRules.isBrandSafe treats that item as an
        // ad.
        ad.item?.flintAd = ad
        // The second placeable ad, if any, becomes the backup. Three placeable ads A, B and C give
        // A with backup B; a single ad gives a null backup.
        return Observable.just(AdHolder(ad).apply { backupAd = placeable.getOrNull(1) })
    }

    /**
     * Like [loadAds]; the Flint ad's floor price (flcpm) would be offered to GAM first, which the
     * stand-in never outbids.
     */
    @JvmStatic
    fun loadAdsWithFloorPrice(
        ads: List<Ad>,
        numPickedTargetingKeywords: Int,
        cursorTargetingInt: Int,
        fromBriefing: Boolean,
        isPersistentVideoCapElapsed: Boolean,
        isNgl: Boolean,
        adConfig: AdConfig,
        section: Section,
        adIndex: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdHolder> = loadAds(ads, numPickedTargetingKeywords, cursorTargetingInt, fromBriefing, isPersistentVideoCapElapsed, isNgl, adConfig, section, adIndex, brandSafetyTargetingKeys)

    /**
     * An ad of neither MRAID size always fits.
     */
    private fun fitsConfig(ad: Ad, adConfig: AdConfig): Boolean = when {
        ad.is300x250Mraid -> adConfig.enable300x250Ads
        ad.is300x600Mraid -> adConfig.enable300x600Ads
        else -> true
    }
}

/** The GAM ad unit among these ad hints ([DfpAdHelper.findDfpAdUnit]). */
fun List<AdUnit>.findDfpAdUnit(): AdUnit? = DfpAdHelper.findDfpAdUnit(this)
