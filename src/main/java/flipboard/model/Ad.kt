/*
 * Holds one ad as the server describes it, with flags derived from its type, sub-type and size.
 * The item that renders it and its assets decide what is drawn, and the metric values and tracking
 * URLs report it. Runtime state is kept in transient fields, which serializers skip.
 */
package flipboard.model

/**
 * An ad from the ad server (Flint): its kind, the item that shows it, where it may be placed and
 * the URLs that record it being seen.
 */
class Ad {
    var ad_id: String? = null
    var ad_type: String? = null
    var sub_type: String? = null
    var item: FeedItem? = null
    var assets: List<Asset>? = null
    var min_items_before_shown = 0
    var min_pages_before_shown = 0
    /** The page the ad goes on; moved on when the pages around it are not brand safe. */
    var page = 0
    var position = 0
    var queryId: Long? = null
    var orderId: String? = null
    var flint_ad_id: String? = null
    var flint_bidder: String? = null
    var flcpm: String? = null
    var mediationAdapterClassName: String? = null
    var impressionValue: String? = null
    var impression_tracking_urls: List<String>? = null
    var metricValues: AdMetricValues? = null
    var vendor_verification_scripts: List<VendorVerification>? = null
    var opensdk_preembedded = false
    var width = 0
    var height = 0
    /**
     * Runtime fields: transient, so they are left out when the ad is serialized.
     */
    @Transient var impressionLogged = false
    @Transient private var loadingTime = 0L

    val isNoAd get() = ad_type == "no-ad"
    /**
     * A "no-ad" answer is valid even without an item; any other ad needs the item that shows it.
     */
    val isValid get() = isNoAd || item != null
    val isVast get() = item?.vast != null
    val isDfpMediationAd get() = sub_type == "dfp_mediation"
    val isDfpVideoAd get() = sub_type == "dfp_video"
    val isDfpPersistentVideo get() = sub_type == "dfp_persistent_video"
    /**
     * Both size checks need an MRAID item and exactly the declared size, so a 300x250 ad on a
     * non-MRAID item gives false.
     */
    val is300x250Mraid get() = item?.isMraidAd == true && width == 300 && height == 250
    val is300x600Mraid get() = item?.isMraidAd == true && width == 300 && height == 600

    fun setLoadingTime(millis: Long) {
        loadingTime = millis
    }

    /**
     * The largest asset that fits in [width] x [height]; with [allowLarger], the smallest one
     * when none fits.
     */
    fun getBestAssetToDisplay(width: Int, height: Int, allowLarger: Boolean): Asset? {
        // No asset list gives null.
        val list = assets ?: return null
        // Example: assets 300x250, 600x500 and 728x90 in a 320x480 box give 300x250, the only one
        // that fits. In a 100x100 box none fits: allowLarger gives the smallest area, 728x90
        // (65,520 against 75,000), and without it the result is null. Equal areas keep the first
        // in list order.
        return list.filter { it.width <= width && it.height <= height }.maxByOrNull { it.width * it.height }
            ?: if (allowLarger) list.minByOrNull { it.width * it.height } else null
    }

    /** One creative of the ad at one size. */
    class Asset {
        var url: String? = null
        var width = 0
        var height = 0
    }

    /** Why this ad replaced another (a brand-safety replacement), sent with its impression. */
    @Transient var impressionReason: String? = null

    /** The DFP ad shown right after this one, once loaded (SectionFeedAdapter). */
    /** Where the section placed the ad among its special items, and the section's id (SectionView). */
    @Transient var placementIndex = 0
    @Transient var sectionId: String? = null

    @Transient var dfp_companion_ad: flipboard.service.AdManager.AdHolder? = null

    /* Members the flip view's pages (SectionPaginator) read. */
    /** A native ad sits among the items of a page; the others take a full page. */
    val isNative get() = ad_type == "native"
    /** How many pages from its paced place the ad was seen, once seen. */
    @Transient var adDrift = 0
    /** Ads shown beside this one, each at its [CompanionAd.index]: in a storyboard before the story at that index, or last (-3); among pages before the ad's page at -2, else after it. */
    var companion_ads: List<CompanionAd>? = null

    class CompanionAd {
        val index = -1
        val companion_ad: Ad? = null
        /** Shown as a page of the section rather than in the ad's carousel. */
        val isOutsideCarousel = false
    }
}
