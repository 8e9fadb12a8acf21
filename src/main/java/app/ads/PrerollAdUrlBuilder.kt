/*
 * Builds the IMA preroll video ad tag for a feed item and creates the ExoPlayer IMA ads loader
 * that plays it. buildPrerollUri starts from the ad tag in remote config and merges any existing
 * cust_params with item, section, ad and targeting values. It then sets the ad unit, the
 * description URL and the US privacy and GDPR npa parameters before returning a Uri.
 * createAdsLoader wires the caller's event and error listeners into a new ImaAdsLoader, with the
 * SDK language taken from the device locale.
 */
package app.ads

import android.content.Context
import android.net.Uri
import app.ads2.AdHelper
import app.ads2.BrandSafetyTargetingKeys
import consent.CcpaConsent
import consent.GdprConsent
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.DfpSettings
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import util.UrlUtils

object PrerollAdUrlBuilder {

  private val imaLogger = FlipLogger.getOrCreate("ima_video_helper")


  fun buildPrerollUri(section: Section, feedItem: FeedItem, ad: Ad?, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?): Uri? {
    imaLogger.d { "Preroll video tag [before]: ${AppConfig.getConfig().prerollVideoAdTag}" }
    // Returns null when the config has no ad tag or the tag does not parse as an HTTP URL.
    val url = AppConfig.getConfig().prerollVideoAdTag?.toHttpUrlOrNull() ?: return null
    val builder = url.newBuilder()
    val custParams = LinkedHashMap<String, String>()
    // The cust_params value is itself a query string. Its decoded pairs seed the map, so later
    // puts override them while each key keeps its first-seen position.
    val origCustParamsEncoded = UrlUtils.decodeParam(url.queryParameter("cust_params"))
    origCustParamsEncoded?.let {
      for (param in it.split("&")) {
        val keyValue = param.split("=")
        custParams[keyValue[0]] = keyValue[1]
      }
    }

    feedItem.partnerID?.let { custParams["publisher_id"] = it }
    // The duration in seconds maps to a size code; for example, 200 seconds gives m.
    custParams["video_duration"] = durationBucket(feedItem.duration)
    custParams["section_id"] = section.remoteId
    custParams["topics"] = feedItem.relatedTopicTags.joinToString(",")

    // FLCPM and vastCDNKey are sent only for VAST ads, and the DfpSettings override takes
    // precedence over the ad's own flcpm.
    if (ad != null && ad.isVast) {
      (DfpSettings.getFlcpmOverride() ?: ad.flcpm)?.let { custParams["FLCPM"] = it }
      ad.item?.vastCDNKey?.let { custParams["vastCDNKey"] = it }
    }
    // Bidder fields are added for any non-null ad, VAST or not.
    ad?.flint_bidder?.let { custParams["flint_bidder"] = it }
    ad?.flint_ad_id?.let { custParams["flint_ad_id"] = it }

    // add targeting params
    val adParams = AdHelper.buildAdRequestParams(
      true, false, 0,
      true, section.meta.adHints?.findDfpAdUnit(), brandSafetyTargetingKeys)
    // Collection values become comma-joined strings, so [a, b] gives a,b; any other value uses
    // toString.
    for ((key, value) in adParams) {
      if (value is Collection<*>) {
        custParams[key] = value.joinToString(",")
      } else {
        custParams[key] = value.toString()
      }
    }

    // Pairs are joined as key=value&key=value, and setQueryParameter encodes the whole string as
    // one value.
    val custParamsEncoded = custParams.entries.joinToString("&") { (key, value) -> "$key=$value" }
    builder.setQueryParameter("cust_params", custParamsEncoded)

    // add or replace description url with source url
    val descUrl = url.queryParameter("description_url")
    // Only a literal [placeholder] is replaced, by the item's source URL when there is one;
    // otherwise the placeholder stays.
    if (descUrl == "[placeholder]") {
      val srcUrl = feedItem.sourceURL
      builder.setQueryParameter("description_url", srcUrl ?: descUrl)
    }

    // When DfpSettings has a preroll ad unit, it replaces the tag's iu.
    DfpSettings.getPreRollAdUnit()?.let { builder.setQueryParameter("iu", it) }

    // add ccpa privacy params
    CcpaConsent.getUsPrivacy().let { builder.setQueryParameter("us_privacy", it) }

    // add GDPR privacy params
    GdprConsent.getConsentString()?.let { if (it.isNotBlank()) builder.setQueryParameter("npa", "1") }

    val output = builder.toString()
    imaLogger.d { "Preroll video tag [after] : $output" }
    return Uri.parse(output)
  }

  /**
   * Each call builds a new loader with its own SDK settings.
   */
  fun createAdsLoader(
    context: Context,
    adEventListener: AdEvent.AdEventListener,
    adErrorListener: AdErrorEvent.AdErrorListener,
  ): ImaAdsLoader {
    val sdkFactory = ImaSdkFactory.getInstance()
    val settings = sdkFactory.createImaSdkSettings()
    // Only the language code of the default locale at call time is used, such as en.
    settings.language = Locale.getDefault().language

    val adDisplayContainer = ImaAdsLoader.Builder(context)

    return adDisplayContainer.apply {
      setImaSdkSettings(settings)
      setAdEventListener(adEventListener)
      setAdErrorListener(adErrorListener)
    }.build()
  }

  /**
   * The ranges are inclusive: 60 is xs, 61 is s, 1199 is xl, and 1200 or more is lf. Negative
   * durations also fall to lf.
   */
  private fun durationBucket(seconds: Int): String {
    return when (seconds) {
      in 0..60 -> "xs"
      in 61..180 -> "s"
      in 181..420 -> "m"
      in 421..720 -> "l"
      in 721..1199 -> "xl"
      else -> "lf"
    }
  }

}
