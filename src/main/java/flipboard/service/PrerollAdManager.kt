package flipboard.service

import io.reactivex.internal.operators.observable.ObservableCreate
import util.ActivityEvents
import util.observeOnMain
import util.subscribeOnIo
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import observers.ErrorHandler
import app.ads.CrashReporter
import app.ads.DfpAdHelper
import app.ads.FlipLogger
import app.ads.PrerollAdUrlBuilder
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import sl.toContentUrls
import sl.toTokenSet
import app.ads2.AdHelper
import app.ads2.BrandSafetyTargetingKeys
import java.util.concurrent.TimeUnit

/**
 * Manages pre-roll video ads: frequency capping, GAM ad request, targeting, and IMA tag building.
 */
object PrerollAdManager {

    private val logger = FlipLogger.getOrCreate("preroll_video_ad_manager")

    // Track in-flight ad fetch so we don't issue duplicate requests while one is still in progress
    private var pendingAdRequest: Disposable? = null

    // Timestamp when the last pre-roll was displayed (IMA STARTED event)
    private var lastAdStartMillis: Long = 0L

    // Whether a pre-roll was displayed since the last foreground (reset on foregrounding)
    private var adPlayedSinceForeground = false

    // Whether a pre-roll is currently playing (set by ad events)
    private var adPlaying = false

    // Prevent multiple subscriptions to appStateEvents
    private var subscribed = false

    // Subscribe to appStateEvents so we can reset frequency cap state when the app foregrounds
    fun subscribeToAppEvents() {
        // Guards against stacking subscriptions; the subscription is never disposed and lives for
        // the process.
        if (subscribed) return
        ActivityEvents.events
            .doOnNext { event ->
                if (event is ActivityEvents.AppStateEvent.Foregrounded) {
                    logger.d("app foregrounded")
                    // Only foregrounding clears this; the next video then counts as the first
                    // after foregrounding and is exempt from pacing and the random roll.
                    adPlayedSinceForeground = false
                }
            }
            .subscribe()
        subscribed = true
    }

    // Called for each IMA ad event to track ad state
    fun onAdEvent(event: com.google.ads.interactivemedia.v3.api.AdEvent, isPlaying: Boolean) {
        // Overwritten on every event, so this mirrors the latest playing state reported by the
        // caller.
        adPlaying = isPlaying
        // AD_PROGRESS fires repeatedly during playback and is left out of the log.
        if (event.type != com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.AD_PROGRESS) {
            logger.d("ad event: ${event.type.name}")
            val adEventData = event.adData
            if (adEventData != null) { logger.d("ad event log: $adEventData") }
        }
        // Record when a pre-roll was successfully displayed, for frequency capping
        if (event.type == com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.STARTED) {
            // Only STARTED counts toward frequency capping; an ad that loads but never starts does
            // not delay the next one.
            lastAdStartMillis = System.currentTimeMillis()
            adPlayedSinceForeground = true
        }
    }

    // Called when the current video changes. If an ad was playing, reset state so
    // the next video is guaranteed to trigger a pre-roll ad request.
    fun onVideoChanged() {
        // Only an ad cut off mid-play resets the cap; changing videos after an ad finished leaves
        // pacing in force.
        if (adPlaying) {
            adPlaying = false
            adPlayedSinceForeground = false
            logger.d("video changed while playing ad, next video will have guaranteed ad")
        }
    }

    // Decides whether to show a pre-roll ad (based on frequency caps and request status).
    // If so, builds the ad request parameters and brand safety targeting keys, fetches a flint ad
    // via FlintAdService, then creates the IMA ad tag URI with the flint Ad passed in.
    fun getPrerollAd(section: Section, feedItem : FeedItem): Observable<PrerollInfo> {
        // With lastAdStartMillis still 0 this is seconds since the epoch, so the pacing check
        // passes until an ad has started; the first ad is also covered by the
        // adPlayedSinceForeground branch below.
        val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAdStartMillis)
        var prerollInfo : PrerollInfo
        // Order matters: an in-flight fetch, version gate and duration threshold block even the
        // guaranteed first ad after foregrounding, while pacing and the random roll apply only
        // once an ad has played.
        val shouldFetch = when {
            pendingAdRequest != null -> {
                logger.d("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
                prerollInfo = PrerollInfo(PrerollReason.pre_roll_fetch_in_progress)
                false
            }
            !AdHelper.isVersionSupported(AppConfig.settings().prerollVideoMinAppVersion, false) -> {
                logger.d("[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.2.93 (requires ${AppConfig.settings().prerollVideoMinAppVersion})")
                prerollInfo = PrerollInfo(PrerollReason.incompatible_app_version)
                false
            }
            // A duration of zero or less is treated as unknown and never blocks the ad.
            feedItem.duration > 0 && feedItem.duration < AppConfig.settings().prerollVideoAdMinContentDuration -> {
                logger.d("[tryToLoadAd] skip since video duration is under given threshold of ${AppConfig.settings().prerollVideoAdMinContentDuration}")
                prerollInfo = PrerollInfo(PrerollReason.duration_threshold)
                false
            }
            !adPlayedSinceForeground -> {
                logger.d("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
                prerollInfo = PrerollInfo(PrerollReason.first_video)
                true
            }
            elapsedSeconds < AppConfig.settings().prerollVideoAdPacingMinSecondsBetweenAds -> {
                logger.d("[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $elapsedSeconds (requires >= ${AppConfig.settings().prerollVideoAdPacingMinSecondsBetweenAds})")
                prerollInfo = PrerollInfo(PrerollReason.frequency_cap)
                false
            }
            else -> {
                // Inclusive range, so a percent of 100 always fetches and 0 never does; for
                // example, with percent 30 a roll of 30 fetches and 31 skips.
                val roll = (1..100).random()
                if (roll <= AppConfig.settings().prerollVideoAdPacingPercentToCallAd) {
                    logger.d("[tryToLoadAd] fetching pre-roll video ad, rolled a $roll (requires <= ${AppConfig.settings().prerollVideoAdPacingPercentToCallAd} to load ad)")
                    prerollInfo = PrerollInfo(PrerollReason.show_ad)
                    true
                } else {
                    logger.d("[tryToLoadAd] lucky! no ad! rolled a $roll (requires <= ${AppConfig.settings().prerollVideoAdPacingPercentToCallAd} to load ad)")
                    prerollInfo = PrerollInfo(PrerollReason.dont_show_ad)
                    false
                }
            }
        }

        // Nothing is fetched until subscription, but the decision above is taken at call time, so
        // a late subscriber gets a decision made against older state.
        return ObservableCreate<PrerollInfo> { emitter ->
            if (shouldFetch) {
                // Build brand safety targeting keys to attach to the ad request
                val brandSafetyCustomValues = buildAdTargeting(feedItem)

                // Fetch a flint ad for the pre-roll
                pendingAdRequest = FlintAdService.fetchFlintAds(
                    section.remoteId,
                    null,
                    null,
                    0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    fromBriefing = false,
                    isNgl = true,
                    customParams = AdHelper.buildAdRequestParams(
                        true,
                        false,
                        0,
                        canPlaceVideoAd = true,
                        section.meta.adHints?.let { DfpAdHelper.findDfpAdUnit(it) },
                        brandSafetyCustomValues
                    ),
                    adFormats = "preroll"
                ).subscribeOnIo()
                    .observeOnMain()
                    // Verify that the result contains at least one ad
                    .doOnNext { requireAds(it) }
                    // Extract the first flint ad from the response
                    .map { firstAd(it) }
                    .doOnNext { flintAd ->
                        onFlintAdLoaded(section, feedItem, brandSafetyCustomValues, prerollInfo, emitter, flintAd)
                    }
                    .doOnError { e -> onFlintAdFailed(section, feedItem, brandSafetyCustomValues, prerollInfo, emitter, e) }
                    .doFinally { clearPendingRequest() }
                    .subscribeWith(ErrorHandler<Ad>())
            } else {
                // Don't ask for pre-roll video ad - emit the resulting decision and complete
                emitter.onNext(prerollInfo)
                emitter.onComplete()
            }
        }
    }

    // Check that the flint result object contains at least one ad
    private fun requireAds(obj: FlintObject) {
        // Null and empty lists are both rejected, which makes obs.ads[0] in firstAd safe to index.
        if (obj.ads.isNullOrEmpty()) {
            throw IllegalStateException("No ads in result object")
        }
    }

    // Extract the first flint ad from the result object
    private fun firstAd(obj: FlintObject): Ad = obj.ads[0]

    // Called when the flint ad query succeeds - build the IMA ad tag using the flint Ad
    private fun onFlintAdLoaded(section: Section, feedItem : FeedItem, brandSafetyCustomValues : BrandSafetyTargetingKeys?, prerollInfo : PrerollInfo, emitter : ObservableEmitter<PrerollInfo>, flintAd : Ad) {
        logger.d("[tryToLoadAd] received a flint ad -- type: ${flintAd.ad_type}, subtype: ${flintAd.sub_type}")
        val result = PrerollAdUrlBuilder.buildPrerollUri(
            section,
            feedItem,
            flintAd,
            brandSafetyTargetingKeys = brandSafetyCustomValues
        )
        if (result != null) {
            logger.d("[tryToLoadAd] IMA ad tag URI created successfully: $result")
            // Mutates the PrerollInfo built during the decision, keeping its reason and adding the
            // URI.
            prerollInfo.uri = result
            emitter.onNext(prerollInfo)
        }
        else {
            logger.d("[tryToLoadAd] failed to create IMA ad tag URI")
            // if failed to create ad tag uri, return failed reason
            val newInfo = PrerollInfo(PrerollReason.failed_to_create_tag)
            emitter.onNext(newInfo)
        }
        // Each subscription emits exactly one PrerollInfo and then completes, on success, fallback
        // or skip alike.
        emitter.onComplete()
    }

    // Called when the flint ad query fails - fall back to building an IMA ad tag URI
    // without a flint ad
    private fun onFlintAdFailed(section: Section, feedItem : FeedItem, brandSafetyCustomValues : BrandSafetyTargetingKeys?, prerollInfo : PrerollInfo, emitter : ObservableEmitter<PrerollInfo>, e : Throwable) {
        logger.d("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", e)
        // A null flint ad builds a plain tag instead, so one failed flint request still yields a
        // pre-roll.
        val result = PrerollAdUrlBuilder.buildPrerollUri(
            section,
            feedItem,
            null,
            brandSafetyTargetingKeys = brandSafetyCustomValues
        )
        if (result != null) {
            logger.d("[tryToLoadAd] fallback IMA ad tag URI created successfully: $result")
            prerollInfo.uri = result
            emitter.onNext(prerollInfo)
        }
        else {
            logger.d("[tryToLoadAd] failed to create fallback IMA ad tag URI")
            // if failed to create ad tag uri, return failed reason
            val newInfo = PrerollInfo(PrerollReason.failed_to_create_tag)
            emitter.onNext(newInfo)
        }
        emitter.onComplete()
        // log as non-fatal error
        CrashReporter.logNonFatal(e, "preroll_video_ad_manager: Flint request failed")
    }

    private fun clearPendingRequest() {
        pendingAdRequest = null
    }

    // Build brand safety targeting keys from the feed item's metadata
    fun buildAdTargeting(feedItem: FeedItem): BrandSafetyTargetingKeys? {
        val brandSafetyCustomValues : BrandSafetyTargetingKeys?
        if (AdHelper.isBrandSafetyEnabled()) {
            // The h264 URL is preferred and the generic video URL is used only when it is null.
            val videoUrl = feedItem.h264URL ?: feedItem.videoUrl
            val brandSafetyTags = feedItem.brandSafetyTags.toSet()
            brandSafetyCustomValues = BrandSafetyTargetingKeys(
                tags = brandSafetyTags,
                keywords = feedItem.brandSafetyKeywords.toTokenSet(),
                adjacentTopics = feedItem.brandSafetyAdjacentTopics.toTokenSet(),
                contentUrls = videoUrl.toContentUrls(),
                firstContentUrl = videoUrl,
                isFirstUrlClean = if (brandSafetyTags.isNotEmpty()) brandSafetyTags.contains("b:clean") else null
            )
        }
        else {
            // Returns null when brand safety is disabled, and the ad request is then sent without
            // these keys.
            brandSafetyCustomValues = null
        }
        return brandSafetyCustomValues

    }
}
