/*
 * Lets a user report an ad and supplies the ad request and video-tracking helpers. A report goes
 * from showReportDialog, where a reason is picked, to confirmReportAction, where it is confirmed,
 * to reportAd, which flags the ad on the server. When the server answers with a presigned URL and
 * attachments are allowed, uploadAdReport sends a screenshot, the ad JSON and the report body to
 * it. Alongside this, the object reads spacing values that preferences can override, builds the ad
 * request parameter map and fires quartile metrics, URLs and OMID session callbacks. The
 * limit-ad-tracking cache and its failure counter are shared state, and the tracking methods all
 * lock this one object.
 */
package app.ads2

import android.content.Context
import android.util.Log
import android.view.View
import app.ads.ActionSheet
import app.ads.CrashReporter
import app.ads.DebugLog
import app.ads.DfpAdHelper
import app.ads.FlipLogger
import app.ads.VideoSourceManager
import app.ads.omid.AdSessionWrapper
import app.ads.omid.OmidManager
import app.ads.omid.VideoAdSession
import app.res.AppStrings
import app.res.ColorRes
import app.settings.DebugSettingsFragment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import experiments.ExperimentLogger
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.BitmapHolder
import flipboard.app.flipping.ScreenshotBuilder
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.AdManager
import flipboard.service.AppConfig
import flipboard.service.BriefingAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional
import json.JsonUtils
import consent.CcpaConsent
import io.reactivex.Observable
import observers.ErrorHandler
import util.AppBundleUtils
import util.ColorUtils
import util.observeOnMain
import util.subscribeOnIo
import flipboard.model.getStrippedTitle

object AdHelper {

    /**
     * Logger named after this object's simple class name; used for the report and upload log
     * lines.
     */
    private val log: FlipLogger = FlipLogger.getOrCreate(AdHelper::class.java.simpleName)

    /**
     * A null list is a no-op, so callers can pass a lookup result that found no matching Tracking
     * entry.
     */
    private fun fireTrackingUrls(urls: List<String>?) {
        urls?.let {
            AdManager.fireUrls(it)
        }
    }

    /**
     * Sends report data to the presigned URL from onReportSuccess: an optional JPEG screenshot of
     * contentView, the ad serialized to JSON and the report body serialized to JSON.
     */
    private fun uploadAdReport(
        url: String,
        contentView: View,
        ad: FeedItem,
        reportingBody: AdReportingBody,
        reportingType: ReportReason
    ) {
        val context = contentView.context
        var screenshotBuilder: BitmapHolder? = null
        // Reports with the irrelevant reason never capture a screenshot, so screenshot stays null
        // and only the JSON parts are sent.
        if (reportingType != ReportReason.irrelevant) {
            val color = ColorUtils.getColor(context, ColorRes.screenshot_background)
            val builder = ScreenshotBuilder.create(context, color)
            screenshotBuilder = builder.captureView(contentView)
        }

        var screenshot: RequestBody? = null
        // The bitmap is written to one fixed file name in the cache dir, so each report overwrites
        // the previous screenshot.
        screenshotBuilder?.let { bitmap ->
            val c = context.cacheDir
            val cacheDir = StringBuilder(c.absolutePath)
            // Makes sure a separator sits between the directory path and the file name.
            if (cacheDir[cacheDir.length - 1] != '/') {
                cacheDir.append("/")
            }
            val cacheFile = File(cacheDir.append("report_ad_screenshot.jpg").toString())
            // Removes any earlier screenshot so createNewFile starts from an empty file.
            cacheFile.delete()
            try {
                cacheFile.createNewFile()
                DebugLog.saveBitmap(bitmap.bitmap, cacheFile)
                ScreenshotBuilder.recycle(bitmap)
                screenshot = cacheFile.asRequestBody("image/jpeg".toMediaType())
            } catch (ex: IOException) {
                CrashReporter.logNonFatal(
                    ex,
                    "Failed to upload ad info to S3"
                )
            }
        }
        // A null result from toJson leaves this part null.
        val adItemBody: RequestBody? = JsonUtils.toJson(ad)?.let {
            it.toRequestBody()
        }
        val bodyBody = JsonUtils.toJson(reportingBody)?.let { it.toRequestBody() }
        // The request is made on the IO scheduler and its result is handled on main; success and
        // error go to the two handlers below, and ErrorHandler takes the terminal error.
        FlipboardManager.instance.flapClient.api.uploadItemBundle(
            url,
            VideoSourceManager.getCachedDomains(),
            screenshot,
            adItemBody,
            bodyBody
        ).subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                onUploadSuccess(url, it)
            }.doOnError {
                onUploadError(it)
            }.subscribe(ErrorHandler())
    }

    /**
     * Only debug builds store the upload URL in debug settings, which lets the last report be
     * looked up there.
     */
    private fun onUploadSuccess(s3Url: String, response: Response<ResponseBody>) {
        log.info("Successfully uploaded ad info")
        if (FlipboardManager.instance.isDebugBuild()) {
            DebugSettingsFragment.setLastAdReportUrl(s3Url)
        }
    }

    /**
     * Errors are always sent to crash reporting; the extra log line appears only in debug builds.
     */
    private fun onUploadError(error: Throwable) {
        CrashReporter.logNonFatal(error, "Error reporting ad")
        if (FlipboardManager.instance.isDebugBuild()) {
            log.error("There was an error uploading the ad payload")
        }
    }

    /**
     * Builds the report body from the ad and flags it on the server. The snackbar below is shown
     * whether or not the request is sent.
     */
    private fun reportAd(
        activity: FlipboardActivity,
        section: Section?,
        ad: FeedItem,
        reportingType: ReportReason,
        contentView: View
    ) {
        // Title, excerpt and image come from the item the ad refers to when it has one, and from
        // the ad itself otherwise.
        val refersTo = ad.refersTo ?: ad
        // The DFP unit id is found only when the section has ad hints; with no section it stays
        // null.
        val dfpAdUnit = section?.meta?.adHints?.let { DfpAdHelper.findDfpAdUnit(it) }
        val body = AdReportingBody(
            title = refersTo.getStrippedTitle(),
            excerptText = refersTo.strippedExcerptText
                ?: refersTo.subtitle ?: refersTo.caption,
            advertiserName = ad.dfpUnifiedNativeAd?.advertiser ?: ad.advertiserName,
            mediationAdapterClassName = ad.flintAd?.mediationAdapterClassName
                ?: ad.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName,
            advertiserImageUrl = refersTo.image?.image ?: refersTo.availableImage?.image,
            clickUrl = ad.clickValue,
            impressionUrl = ad.impressionValue,
            flintAdId = ad.flintAd?.flint_ad_id,
            campaignId = ad.flintAd?.orderId,
            dfpAdUnitId = dfpAdUnit?.unit_id
        )
        val adQueryId = ad.flintAd?.queryId?.toString()
        val inventoryId = section?.remoteId
        // Attachments are off only when the config disables them and this is not a debug build;
        // debug builds always allow them.
        val screenshotAllowed = !(AppConfig.getConfig().disableAdReportAttachmentUpload &&
                !FlipboardManager.instance.isDebugBuild())
        // Both the flint query id and the section's remote id are needed to flag; without either,
        // only a non-fatal error is logged and no upload follows.
        if (adQueryId != null && inventoryId != null) {
            FlipboardManager.instance.flapClient.api.flagAd(
                adQueryId,
                inventoryId,
                reportingType.name,
                screenshotAllowed,
                body.wrapper
            ).subscribeOnIo()
                .observeOnMain()
                .doOnNext {
                    onReportSuccess(body, screenshotAllowed, contentView, ad, reportingType, it)
                }
                .doOnError { onReportError(it) }
                .subscribe(ErrorHandler())
        } else {
            CrashReporter.logNonFatal(RuntimeException("No queryId To report ad with"))
        }
        // Runs whatever happened above, so the user sees the submitted message even when no flag
        // request was made.
        DebugLog.showSnackbar(
            contentView,
            activity.getString(AppStrings.report_ad_submitted),
            Snackbar.LENGTH_SHORT
        )
    }

    /**
     * Continues to the upload only when the response has a presigned URL and screenshotUpload is
     * true; otherwise the flow ends here.
     */
    private fun onReportSuccess(
        reportingBody: AdReportingBody,
        screenshotUpload: Boolean,
        contentView: View,
        ad: FeedItem,
        adReportingType: ReportReason,
        response: AdReportResponse
    ) {
        log.info("Successfully reported ad %s", reportingBody.toString())
        response.getPresignedUrl()?.let {
            if (screenshotUpload) {
                uploadAdReport(it, contentView, ad, reportingBody, adReportingType)
            }
        }
    }

    private fun onReportError(error: Throwable) {
        CrashReporter.logNonFatal(error, "Error reporting ad")
    }

    /**
     * Opens a sheet with five report reasons and logs an enter event straight away. An exit event
     * shared by all items is submitted when the sheet is dismissed.
     */
    fun showReportDialog(activity: FlipboardActivity, section: Section?, ad: FeedItem, contentView: View) {
        val type: UsageEvent.EventDataType = UsageEvent.EventDataType.report_ad
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, type)
        // Both events carry the flint query id as item_id when there is one.
        ad.flintAd?.queryId?.let {
            event.set(UsageEvent.CommonEventData.item_id, it)
        }
        // Captured by every item's callback and read by the dismiss listener, so success is 1 only
        // if a report was confirmed.
        var adSubmitted = false
        val reportAd: ActionSheet = ActionSheet.create(activity)
        reportAd.setTitle(AppStrings.report_ad_title)
        // dismissOnClick is false so the sheet stays open while the confirm dialog is up; the
        // dialog's buttons dismiss it.
        reportAd.addItem(AppStrings.report_ad_deceptive, dismissOnClick = false) {
            confirmReportAction(activity, contentView, reportAd, event, section, ad, ReportReason.deceptive) {
                adSubmitted = true
            }
        }
        reportAd.addItem(AppStrings.report_ad_broken, dismissOnClick = false) {
            confirmReportAction(activity, contentView, reportAd,  event, section, ad, ReportReason.broken) {
                adSubmitted = true
            }
        }
        reportAd.addItem(AppStrings.report_ad_irrelevant, dismissOnClick = false) {
            confirmReportAction(activity, contentView, reportAd, event, section, ad, ReportReason.irrelevant) {
                adSubmitted = true
            }
        }
        reportAd.addItem(AppStrings.report_ad_inappropriate, dismissOnClick = false) {
            confirmReportAction(activity, contentView, reportAd, event, section, ad, ReportReason.inappropriate) {
                adSubmitted = true
            }
        }
        reportAd.addItem(AppStrings.report_ad_fake, dismissOnClick = false) {
            confirmReportAction(activity, contentView, reportAd, event, section, ad, ReportReason.fake) {
                adSubmitted = true
            }
        }
        // Runs on every dismissal, whether by cancel, confirm or any other close, so the exit
        // event is submitted on each of these paths.
        reportAd.setOnDismissListener {
            event.set(UsageEvent.CommonEventData.success, if (adSubmitted) 1 else 0)
            event.submit()
        }
        reportAd.show()

        // A separate enter event is created and submitted right after the sheet is shown.
        val events = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        events.set(UsageEvent.CommonEventData.type, type)
        ad.flintAd?.queryId?.let {
            events.set(UsageEvent.CommonEventData.item_id, it)
        }
        events.submit()
    }

    /**
     * Asks for confirmation of one reason. Cancel only dismisses the sheet. Confirm reports the
     * ad, records the reason on the shared event, marks success and then dismisses.
     */
    private fun confirmReportAction(
        activity: FlipboardActivity,
        contentView: View,
        reportAd: ActionSheet,
        event: UsageEvent,
        section: Section?,
        ad: FeedItem,
        reportingType: ReportReason,
        onReported: () -> Unit
    ) {
        // The report request is started before the sheet closes, and the reason name is set as the
        // event's method.
        MaterialAlertDialogBuilder(activity).setMessage(AppStrings.report_ad_confirm_message)
            .setNegativeButton(AppStrings.cancelButton) { _, _ -> reportAd.dismiss() }
            .setPositiveButton(AppStrings.confirm_button) { _, _ ->
                reportAd(activity, section, ad, reportingType, contentView)
                event.set(
                    UsageEvent.CommonEventData.method,
                    reportingType.name
                )
                // Must run before dismiss, because dismiss fires the listener that reads
                // adSubmitted; with the order reversed a confirmed report would be logged as a
                // failure.
                onReported()
                reportAd.dismiss()
            }.show()
    }

    /** The fewest pages between two ads of a flipped section: [getFlippingAdInsertionRange], as the paginator asks it. */
    @JvmStatic
    fun minAdSpacing() = getFlippingAdInsertionRange()

    /** The pages prepared ahead of the next ad: [getFlippingAdPrep], as the paginator asks it. */
    @JvmStatic
    fun adSpacingBuffer() = getFlippingAdPrep()

    /**
     * A preference override of 0 or more wins as is, so "0" gives 0. Otherwise the config value is
     * used, raised to at least 1, so a config value of 0 gives 1.
     */
    @JvmStatic
    fun getFlippingAdInsertionRange(): Int {
        val adPrefs = FlipboardPrefs.getPreferences()
        // The preference string must parse as an integer; toInt throws on anything else. A missing
        // value is read as the default "-1", which means no override.
        val range: Int = adPrefs.getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1
        return if (range > -1) range else AppConfig.getConfig().adInsertionRange.coerceAtLeast(1)
    }

    /**
     * Same rule as getFlippingAdInsertionRange for scrolling layouts, using the NGL preference key
     * and config field.
     */
    @JvmStatic
    fun getNglAdInsertionRange(): Int {
        val adPrefs = FlipboardPrefs.getPreferences()
        val range = adPrefs.getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt() ?: -1
        return if (range > -1) range else AppConfig.getConfig().adInsertionRangeNGL.coerceAtLeast(1)
    }

    /**
     * An override of 0 or more wins; otherwise the config value is returned unchanged, with no
     * minimum applied, unlike the insertion ranges.
     */
    @JvmStatic
    fun getFlippingAdPrep(): Int {
        val adPrefs = FlipboardPrefs.getPreferences()
        val prep = adPrefs.getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1
        return if (prep > -1) prep else AppConfig.getConfig().adPrep
    }

    /**
     * NGL counterpart of getFlippingAdPrep, with the same rule.
     */
    fun getNglAdPrep(): Int {
        val adPrefs = FlipboardPrefs.getPreferences()
        val prep = adPrefs.getString("pref_key_ad_prep_override_ngl", "-1")?.toInt() ?: -1
        return if (prep > -1) prep else AppConfig.getConfig().adPrepNGL
    }

    /**
     * Cached limit-ad-tracking flag. It stays empty until a lookup succeeds and is set back to
     * empty when a lookup fails.
     */
    private var limitAdTracking: Optional<Boolean> = Optional.empty()
    /**
     * Counts failed lookups; once it reaches 3 the lookup is never tried again.
     */
    private var playServicesFailures = 0

    /**
     * Builds the key/value map for an ad request. Fixed keys are always present (ngl, ad_position,
     * autoplay_video_ok, experiments); the others are added only when their source value exists or
     * is true.
     */
    @JvmStatic
    fun buildAdRequestParams(
        isScrolling: Boolean,
        fromBriefing: Boolean,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        adUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?
    ): Map<String, Any> {
        // Starts from a copy of the ad unit's kvs, so the keys set below replace any unit value
        // with the same name.
        val requestParams = HashMap<String, Any>(adUnit?.kvs ?: emptyMap())

        requestParams["ngl"] = if (isScrolling) "1" else "0"
        requestParams["ad_position"] = adPosition
        // Set to "1" only when persistent video is supported, the user is logged out and the
        // caller allows a video ad. For example, a logged-in user always gets "0".
        requestParams["autoplay_video_ok"] =
            if (BriefingAdManager.isPersistentVideoSupported && VideoSourceManager.isUserLoggedOut() && canPlaceVideoAd) "1" else "0"

        if (isBrandSafetyEnabled(fromBriefing)) {
            requestParams["brand_safety"] = "1"
        }
        // Each brand-safety list is added only when it is not empty, so empty lists leave their
        // key out.
        brandSafetyTargetingKeys?.let {
            if (it.tags.isNotEmpty()) {
                requestParams["brand_safety_tags"] = it.tags
            }
            if (it.keywords.isNotEmpty()) {
                requestParams["keywords"] = it.keywords
            }
            if (it.adjacentTopics.isNotEmpty()) {
                requestParams["adjacent_topics"] = it.adjacentTopics
            }
            if (it.contentUrls.isNotEmpty()) {
                requestParams["content_urls"] = it.contentUrls
            }
        }

        val networkType = FlipboardManager.instance.getNetworkInfo()?.type
        networkType?.let { requestParams["connection"] = it }
        requestParams["experiments"] = ExperimentLogger.getExperiments()
        if (AppBundleUtils.isEnabled(FlipboardManager.instance.appContext)) {
            requestParams["bundle_status"] = "1"
        }
        // The two literals differ, so the key is always read from the install_promotion_id
        // preference and left out when that preference is unset.
        val promotionKey: String? =
            if ("play-store" == "galaxy-store") "galaxystore" else FlipboardPrefs.getPreferences().getString(
                "install_promotion_id",
                null
            )
        promotionKey?.let {
            requestParams["promotion"] = it
        }

        val usPrivacy = CcpaConsent.getUsPrivacy()
        usPrivacy?.let {
            requestParams["us_privacy"] = usPrivacy
        }
        // turl and isFirstAdjacentItemClean are added only when the targeting keys hold those
        // values; the clean flag becomes "1" or "0".
        brandSafetyTargetingKeys?.firstContentUrl?.let {
            requestParams["turl"] = it
        }
        brandSafetyTargetingKeys?.isFirstUrlClean?.let {
            requestParams["isFirstAdjacentItemClean"] = if (it) "1" else "0"
        }

        return requestParams
    }

    /**
     * Joins entries as key=value with "&". Collections become comma-separated, so a map of ngl to
     * "1" and tags to a list of a and b gives "ngl=1&tags=a,b". Other values use their string form
     * as is, in the map's iteration order.
     */
    fun Map<String, Any>.joinQueryParams(): String {
        return entries.joinToString(separator = "&") {
            var value = it.value
            if (value is Collection<*>) {
                value = value.joinToString(",")
            }
            "${it.key}=$value"
        }
    }

    /**
     * Returns the cached flag when there is one. Otherwise, while there have been fewer than 3
     * failures, it asks Play Services and caches the answer. The lookup blocks, so callers must
     * run it off the main thread.
     */
    private fun fetchLimitAdTracking(context: Context, limitAdTracking: Optional<Boolean>): Boolean {
        // The parameter is the snapshot taken by observeLimitAdTracking, not a fresh read of the
        // field.
        return if (!limitAdTracking.isPresent && playServicesFailures < 3) {
            try {
                val optional = Optional.of(
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                        .isLimitAdTrackingEnabled()
                )
                AdHelper.limitAdTracking = optional
                optional.get()
            } catch (e: Exception) {
                // After three failures no further lookups are made and tracking counts as not limited
                playServicesFailures++
                val logger = FlipLogger.MAIN
                if (logger.isEnabled()) {
                    Log.d(
                        if (logger === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name,
                        "Play Services not available"
                    )
                }
                AdHelper.limitAdTracking = Optional.empty()
                false
            }
        } else limitAdTracking.orElse(false)
    }

    /**
     * True only for the US language and country, with ads enabled, for non-briefing requests, and
     * when the configured minimum passes isVersionSupported. Because of the briefing check, that
     * version check is reached only with fromBriefing false.
     */
    @JvmStatic
    fun isBrandSafetyEnabled(fromBriefing: Boolean = false): Boolean {
        return Locale.getDefault().language ==
                Locale.US.language
                && Locale.getDefault().country == Locale.US.country
                && !FlipboardManager.instance.isAdsDisabled()
                && !fromBriefing // Check if the ad request is from briefing
                && isVersionSupported(AppConfig.getConfig().adBrandSafetyMinAppVersion, fromBriefing)
    }

    /**
     * A null checkVersion is not supported. Otherwise both strings are turned into numbers by
     * versionNumberOf and compared.
     */
    fun isVersionSupported(checkVersion: String?, fromBriefing: Boolean): Boolean {
        return if (checkVersion == null) {
            false
        } else {
            val compareVersion = FlipboardManager.instance.versionNumberOf(checkVersion)
            val compareVersion2 = FlipboardManager.instance.versionNumberOf(
                if (fromBriefing) "3.3.8" else "4.2.93"
            )
            // True when the configured version number is at most that of the fixed string, for
            // example equal to "4.2.93" for non-briefing calls.
            compareVersion <= compareVersion2
        }
    }

    /**
     * Emits once. The cached value is captured when this method is called, and the lookup runs on
     * whatever scheduler the subscriber uses.
     */
    fun observeLimitAdTracking(context: Context): Observable<Boolean> {
        return Observable.just(limitAdTracking).map { limitAdTracking: Optional<Boolean> ->
            fetchLimitAdTracking(
                context,
                limitAdTracking
            )
        }
    }

    /**
     * The report button shows unless the config disables it.
     */
    fun isAdReportButtonEnabled(): Boolean {
        val appConfig = AppConfig.getConfig()
        return !appConfig.disableAdReportButton
    }

    /**
     * Records the pause metric, then fires the pause URLs of the first Tracking entry that has
     * any. Like the other tracking methods it is synchronized on this object, so all of them share
     * one lock.
     */
    @JvmStatic
    @Synchronized
    fun trackPause(
        adMetricValues: AdMetricValues?,
        ad: Ad?,
        urlList: List<Tracking>?,
        trackingEnabled: Boolean
    ) {
        AdManager.trackMetric(
            adMetricValues?.pause,
            ad,
            true,
            trackingEnabled
        )
        // Only the first entry with a pause list is used; later entries' pause URLs are ignored.
        fireTrackingUrls(urlList?.firstOrNull {
            it.pause != null
        }?.pause)
    }

    /**
     * Fires every quartile event up to the current one that has not yet fired, each once, using
     * firedQuartileMetrics as memory. The array must hold at least 5 slots, because percent 100
     * reaches index 4.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun trackQuartileProgress(
        item: FeedItem? = null,
        percent: Int,
        adMetricValues: AdMetricValues?,
        videoAdSession: VideoAdSession? = null,
        duration: Float = 0f,
        context: Context? = null,
        urlList: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        includeInImpressionCount: Boolean,
        countViewabilityMetrics: Boolean,
        isPersistentVideoAdEnabled: Boolean = false
    ) {
        // An out-of-range percent is only reported; no metrics fire and the array is left
        // unchanged.
        if (percent !in 0..100) {
            CrashReporter.logNonFatal(IllegalStateException("Position percentage is wrong $percent"))
        } else {
            // Integer division maps percent to a quartile index: 0 to 24 gives 0, 25 to 49 gives
            // 1, and 100 gives 4. For example, 60 visits indexes 2, 1 and 0 in that order.
            for (i in ((percent / 25)) downTo 0) {
                // Walking down, it stops at the first index already fired, because the lower ones
                // were marked earlier. With 0 and 1 fired, percent 60 fires only index 2.
                if (firedQuartileMetrics[i]) {
                    break
                }
                // With no metric values nothing is marked, so the same indexes are tried again on
                // later calls.
                if (adMetricValues == null) {
                    continue
                }
                // Marked before the URLs, so a null urlList still counts this quartile as fired
                // and it will not fire again.
                firedQuartileMetrics[i] = true
                AdManager.trackMetric(
                    adMetricValues.getImpressionForPosition(i),
                    null,
                    false,
                    includeInImpressionCount
                )
                if (urlList == null) {
                    continue
                }
                when (i) {
                    0 -> {
                        fireTrackingUrls(urlList.firstOrNull {
                            it.start != null
                        }?.start)
                        // Volume is 0 when there is no context. OMID session calls are posted to
                        // the main thread.
                        val volume = context?.let { OmidManager.getDeviceVolume(it) } ?: 0f
                        FlipboardManager.instance.postOnMain {
                            videoAdSession?.startMedia(duration, volume)
                        }
                        // The impression is logged only for items with a flint ad. It combines the
                        // flint impression URLs with the VAST impression list; either may be
                        // missing.
                        item?.let { feedItem ->
                            feedItem.flintAd?.let { flintAd ->
                                val impressionUrls: MutableList<String> = mutableListOf()
                                flintAd.impression_tracking_urls?.let {
                                    impressionUrls.addAll(it)
                                }
                                feedItem.vast?.ad?.impression?.let {
                                    impressionUrls.addAll(it)
                                }
                                AdManager.logImpression(
                                    flintAd.impressionValue,
                                    AdManager.PlacementEvent.IMPRESSION,
                                    impressionUrls,
                                    countViewabilityMetrics,
                                    flintAd,
                                    null
                                )

                                FlipboardManager.instance.postOnMain {
                                    // Only an AdSessionWrapper session records an OMID impression;
                                    // other session types get only startMedia.
                                    if (videoAdSession is AdSessionWrapper) {
                                        videoAdSession.trackImpression()
                                    }
                                }
                            }
                        }
                        if (isPersistentVideoAdEnabled) {
                            FlipboardManager.instance.analytics.logEvent(
                                "see_persistent_video_ad", null
                            )
                        }
                        FlipboardManager.instance.analytics.logEvent(
                            "playback_percent_0", null
                        )
                    }
                    1 -> {
                        fireTrackingUrls(urlList.firstOrNull {
                            it.firstQuartile != null
                        }?.firstQuartile)
                        FlipboardManager.instance.postOnMain {
                            videoAdSession?.firstQuartile()
                        }
                        FlipboardManager.instance.analytics.logEvent(
                            "playback_percent_25", null
                        )
                    }
                    2 -> {
                        fireTrackingUrls(urlList.firstOrNull {
                            it.midpoint != null
                        }?.midpoint)
                        FlipboardManager.instance.postOnMain {
                            videoAdSession?.midpoint()
                        }
                        FlipboardManager.instance.analytics.logEvent(
                            "playback_percent_50", null
                        )
                    }
                    3 -> {
                        fireTrackingUrls(urlList.firstOrNull {
                            it.thirdQuartile != null
                        }?.thirdQuartile)
                        FlipboardManager.instance.postOnMain {
                            videoAdSession?.thirdQuartile()
                        }
                        FlipboardManager.instance.analytics.logEvent(
                            "playback_percent_75", null
                        )
                    }
                    // Completion also logs the persistent-video completion event when that mode is
                    // on.
                    4 -> {
                        fireTrackingUrls(urlList.firstOrNull {
                            it.complete != null
                        }?.complete)
                        FlipboardManager.instance.postOnMain {
                            videoAdSession?.complete()
                        }
                        FlipboardManager.instance.analytics.logEvent(
                            "playback_percent_100", null
                        )
                        if (isPersistentVideoAdEnabled) {
                            FlipboardManager.instance.analytics.logEvent(
                                "persistent_video_ad_completed", null
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * Records only the rewind metric; no tracking URLs or session calls are made.
     */
    @JvmStatic
    @Synchronized
    fun trackRewind(
        adMetricValues: AdMetricValues?,
        ad: Ad?,
        trackingEnabled: Boolean
    ) {
        AdManager.trackMetric(
            adMetricValues?.rewind,
            ad,
            true,
            trackingEnabled
        )
    }

    /**
     * Records the tap-to-expand metric, tells the session about the expand and fires the first
     * fullscreen URL list found.
     */
    @Synchronized
    fun trackTapToExpand(
        adMetricValues: AdMetricValues?,
        ad: Ad?,
        videoAdSession: VideoAdSession? = null,
        urlList: List<Tracking>? = null,
        trackingEnabled: Boolean
    ) {
        AdManager.trackMetric(
            adMetricValues?.tap_to_expand,
            ad,
            true,
            trackingEnabled
        )
        // Unlike the quartile callbacks, expand is called on the calling thread and not posted to
        // main.
        videoAdSession?.expand()
        fireTrackingUrls(urlList?.firstOrNull{
            it.fullscreen != null
        }?.fullscreen)
    }

}
