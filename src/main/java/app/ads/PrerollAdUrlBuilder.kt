package app.ads

import android.content.Context
import android.net.Uri
import app.ads2.AdHelper
import app.ads2.BrandSafetyTargetingKeys
import app.consent.CcpaConsent
import app.consent.GdprConsent
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import cp.v_2
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.DfpSettings
import flipboard.service.FlipboardConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale
import n5.c_2
import util.UrlUtils

object PrerollAdUrlBuilder {

  private val imaLogger = FlipLogger.getOrCreate("ima_video_helper")


  /**
   * Returns null when v_2.f gives nothing for the configured preroll tag. Otherwise every
   * parameter below is written onto a builder made from that URL.
   */
  fun buildPrerollUri(section: Section, feedItem: FeedItem, ad: Ad?, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?): Uri? {
    imaLogger.d { "Preroll video tag [before]: ${FlipboardConfig.get_instance().prerollVideoAdTag}" }
    val url = v_2.f(FlipboardConfig.get_instance().prerollVideoAdTag) ?: return null
    val builder = url.k()
    val custParams = LinkedHashMap<String, String>()
    val origCustParamsEncoded = UrlUtils.decodeParam(url.q("cust_params"))
    origCustParamsEncoded?.let {
      // Existing cust_params keep their original order. Keys set later in this method replace the
      // value but keep the original position.
      for (param in it.split("&")) {
        val keyValue = param.split("=")
        custParams[keyValue[0]] = keyValue[1]
      }
    }

    feedItem.partnerID?.let { custParams["publisher_id"] = it }
    // Duration is stored as a size bucket, not raw seconds. For example, 300 becomes "m".
    custParams["video_duration"] = durationBucket(feedItem.duration)
    custParams["section_id"] = section.id
    custParams["topics"] = feedItem.relatedTopicTags.joinToString(",")

    if (ad != null && ad.isVast()) {
      (DfpSettings.get_flcpm() ?: ad.flcpm)?.let { custParams["FLCPM"] = it }
      ad.item?.vastCDNKey?.let { custParams["vastCDNKey"] = it }
    }
    ad?.flint_bidder?.let { custParams["flint_bidder"] = it }
    ad?.flint_ad_id?.let { custParams["flint_ad_id"] = it }

    // add targeting params
    val adParams = AdHelper.buildAdRequestParams(
      section.isCustom, FlipboardManager.instance.isAdsEnabled, 0,
      true, section.meta.adHints?.findDfpAdUnit(), brandSafetyTargetingKeys)
    // Collection values are sent comma-joined, so ["a","b"] becomes "a,b". Any other value is sent
    // as its toString().
    for ((key, value) in adParams) {
      if (value is Collection<*>) {
        custParams[key] = value.joinToString(",")
      } else {
        custParams[key] = value.toString()
      }
    }

    // Pairs are joined as key=value with "&" in map insertion order. This string replaces the
    // whole cust_params parameter.
    val custParamsEncoded = custParams.entries.joinToString("&") { (key, value) -> "$key=$value" }
    builder.C("cust_params", custParamsEncoded)

    // add or replace description url with source url
    val descUrl = url.q("description_url")
    // description_url is only touched when it is the literal "[placeholder]". If the item has no
    // sourceURL, the placeholder is written back unchanged.
    if (descUrl == "[placeholder]") {
      val srcUrl = feedItem.sourceURL
      builder.C("description_url", srcUrl ?: descUrl)
    }

    DfpSettings.get_adUnit()?.let { builder.C("iu", it) }

    // add ccpa privacy params
    CcpaConsent.instance.usPrivacyString?.let { builder.C("us_privacy", it) }

    // add GDPR privacy params
    GdprConsent.instance.gdprString?.let { if (it.isNotBlank()) builder.C("npa", "1") }

    val output = builder.toString()
    imaLogger.d { "Preroll video tag [after] : $output" }
    return Uri.parse(output)
  }

  /**
   * The IMA SDK settings take the language of the device's current default locale.
   */
  fun createAdsLoader(
    context: Context,
    adEventListener: AdEvent.AdEventListener,
    adErrorListener: AdErrorEvent.AdErrorListener,
  ): c_2 {
    val sdkFactory = ImaSdkFactory.getInstance()
    val settings = sdkFactory.createImaSdkSettings()
    settings.language = Locale.getDefault().language

    val adDisplayContainer = c_2.b_2(context)

    return adDisplayContainer.apply {
      d(settings)
      c(adEventListener)
      b(adErrorListener)
    }.a()
  }

  /**
   * Buckets are in seconds: 0–60 xs, 61–180 s, 181–420 m, 421–720 l, 721–1199 xl. Everything else,
   * including negatives and 1200 or more, is "lf".
   */
  private fun durationBucket(seconds: Long): String {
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
