/*
 * Extension functions that release an ad holder's view according to its concrete type, and decide
 * whether an ad counts as brand-safety inventory.
 */
package app.ads2

import flipboard.gui.MraidAdView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.Ad
import flipboard.service.AdManager

/**
 * Each view type gets its own teardown. An MRAID item view releases its custom template native ad
 * before its MRAID content. Any other view only releases the item's native ads, either of which
 * may be null.
 */
fun AdManager.AdHolder.destroyAdView() {
  val view = this.view
  when (view) {
    is MraidAdView -> {
      view.destroy()
    }
    is AdItemView -> {
      view.cleanup()
    }
    is MraidAdItemView -> {
      this.ad.item?.dfpNativeCustomTemplateAd?.destroy()
      view.destroyMraid()
    }
    else -> {
      this.ad.item?.dfpUnifiedNativeAd?.destroy()
      this.ad.item?.dfpNativeCustomTemplateAd?.destroy()
    }
  }
}

/** [destroyAdView] of [holder], in the form the flip view's pages call it. */
@JvmName("destroyHolderAdView")
fun destroyAdView(holder: AdManager.AdHolder) = holder.destroyAdView()

/**
 * The item the ad's item refers to is checked first, falling back to the item itself. Mediation
 * ads and "no-ad" placements are never brand safety.
 */
fun Ad.isBrandSafetyAd(): Boolean {
  val item = this.item?.refersTo ?: this.item
  if (item == null || this.isDfpMediationAd) return false
  return if (this.ad_type == "no-ad") {
    false
  } else if (item.dfpNativeCustomTemplateAd != null) {
    item.isBrandSafetyAd
  } else {
    item.isNativeAdx || item.isMraidFullBleed || item.isMraidAdx
  }
}
