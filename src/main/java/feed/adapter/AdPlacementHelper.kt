package feed.adapter

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.BriefingAdManager
import flipboard.util.ActivityNavigator

/**
 * What the feed's ad rows report: a shown ad logs its impression, a tapped one opens its item, a
 * dismissed or hidden one is left out of the feed's later placements.
 */
class AdPlacementHelper(private val activity: FlipboardActivity, private val adManager: BriefingAdManager) : SectionView.AdListener {
    private val loggedAds = HashSet<Ad>()
    val dismissedAds = HashSet<Ad>()

    override fun onAdPlaced(ad: Ad) {
        if (loggedAds.add(ad)) {
            adManager.logImpression(ad, ad.impression_tracking_urls, AdManager.PlacementEvent.IMPRESSION)
        }
    }

    override fun onAdClick(ad: Ad, animationTarget: View?) {
        ad.item?.let { AdManager.logClick(it.clickValue, it.clickTrackingUrls, ad, null, null, adManager.isFromBriefing) }
        ActivityNavigator.openItem(activity, ad.item, "ad")
    }

    override fun onAdDismiss(ad: Ad) {
        dismissedAds.add(ad)
    }

    override fun onAdHidden(ad: Ad) {
        dismissedAds.add(ad)
    }
}
