/*
 * Fetches ads one at a time for a feed, either a briefing or not, and readies each one before
 * handing it to the tryToPlaceAd callback. The caller owns the TreeMap of placed ads, keyed by
 * item position, and reaches it through getPlacedAds. This class tracks how many ads have been
 * advanced, one pending holder that is ready but not yet advanced, the single in-flight
 * subscription and a readyToFetch gate. requestAds builds a request to DFP or Flint, and
 * subscribeAdObservable chains prepareAdHolder (MRAID loading), chooseAdSource (VAST or
 * persistent-video floating views) and onAdHolderReady. Persistent video and brand-safety
 * replacement close the gate; enableFetching, a non-video result or resetWebViewAds reopen it.
 */
package flipboard.service

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import app.ads2.AdHelper
import app.ads2.BrandSafetyTargetingKeys
import app.ads2.destroyAdView
import app.res.R
import com.google.android.gms.ads.nativead.NativeAd
import flipboard.activities.FlipboardActivity
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.MraidAdView
import flipboard.gui.ToastUtils
import flipboard.gui.VastAdView
import flipboard.gui.section.item.AdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.model.ItemFromServer
import flipboard.service.AdManager.AdHolder
import flipboard.service.AdManager.PlacementEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.HashMap
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import app.ads.omid.AdConfig
import app.ads.omid.AdSessionWrapper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import observers.ErrorHandler
import settings.ButtonSettings
import io.reactivex.disposables.Disposable
import util.AppBundleUtils
import util.ObservableUtils
import app.ads.CrashReporter
import app.ads.DebugLog
import app.ads.DfpAdHelper
import app.ads.FlipLogger

/**
 * An adLimit of -1 means no cap on the number of ads. The two lambdas let the owner keep the
 * placed-ad map and the placement logic while this class decides when to fetch.
 */
class BriefingAdManager(
	private val activity: FlipboardActivity,
	private val fromBriefing: Boolean,
	private val adLimit: Int = -1,
	private val adQueryConfig: AdConfig,
	private val getPlacedAds: () -> TreeMap<Int, AdHolder>,
	private val tryToPlaceAd: (AdHolder) -> Unit
) {
	/**
	 * Counts ads passed through advanceAdCount. Each request sends adCount + 1 as its adIndex, and
	 * ad pacing is computed from it.
	 */
	private var adCount: Int = 0
	/**
	 * A holder that has been offered to tryToPlaceAd but not yet advanced. While it is set,
	 * requestAds offers it again instead of fetching a new ad.
	 */
	private var pendingAdHolder: AdHolder? = null
	/**
	 * Non-null while a fetch chain is running, which blocks requestAds from starting another.
	 * doFinally sets it back to null.
	 */
	private var adDisposable: Disposable? = null

	/**
	 * The preference override is parsed as seconds, and -1 (also used when the preference is
	 * absent) falls back to the config value. For example, an override of "30" with the last video
	 * seen 45000 ms ago gives 45000 > 30000, so the cap has elapsed. If no video was ever seen,
	 * the stored time is 0, so the cap has almost always elapsed.
	 */
	private fun isPersistentVideoCapElapsed(): Boolean {
		val override = (FlipboardPrefs.getPreferences().getString("pref_key_persistent_video_ad_frequency_cap_override", null) ?: "-1").toInt()
		val timeoutSeconds = if (override == -1) AppConfig.getConfig().showPersistentVideoTimeoutSeconds else override.toLong()
		return System.currentTimeMillis() - FlipboardPrefs.getPreferences().getLong("last_persistent_video_ad_seen", 0L) > timeoutSeconds * 1000
	}

	/**
	 * For example, adLimit 3 and adCount 3 means the limit is reached, while adLimit -1 is never
	 * reached.
	 */
	private fun isAdLimitReached(): Boolean = adLimit != -1 && adCount >= adLimit


	/**
	 * Runs one ad observable through preparation, source choice and hand-off to placement on the
	 * main thread.
	 */
	private fun subscribeAdObservable(
		adObservable: Observable<AdHolder>,
		section: Section,
		cursorTargetingInt: Int = 0,
		isFetchingNextPage: Boolean = false,
		floatingViewCoordinator: FloatingViewCoordinator
	) {
		// Pacing is taken from adCount at subscribe time, so every holder this chain delivers gets
		// the same pacing.
		val adPacing = getAdPacing(section.remoteId)
		// Disposing the previous chain keeps a second delivery from overwriting pendingAdHolder or
		// the floating view.
		adDisposable?.dispose()
		// Switching to the main thread before both flatMaps is needed because they create views.
		// Errors end at ErrorHandler, and doFinally clears the disposable on completion, error or
		// dispose, so the next requestAds can start.
		adDisposable = ObservableUtils.observeOnMain(adObservable
			.flatMap { adHolder -> prepareAdHolder(this, cursorTargetingInt, adHolder) })
			.flatMap { adHolder ->
				chooseAdSource(isFetchingNextPage, this, floatingViewCoordinator, section, cursorTargetingInt, adHolder)
			}
			.doOnNext { adHolder -> onAdHolderReady(this, adPacing, adHolder) }
			.doFinally { clearDisposable(this) }
			.subscribe({}, ErrorHandler<AdHolder>()::onError)
	}

	/**
	 * Five flags per Ad, created lazily and wiped by resetWebViewAds.
	 */
	private val impressionFlags = HashMap<Ad, BooleanArray>()

	val isFromBriefing: Boolean
		get() = fromBriefing

	/**
	 * The highest position in the placed-ad map, or -1 when no ad is placed.
	 */
	val lastPlacedAdIndex: Int
		get() = getPlacedAds.invoke().lastEntry()?.key ?: -1

	fun getPlacedAdsInRange(startIndex: Int, startInclusive: Boolean, endIndex: Int, endInclusive: Boolean): Map<Int, AdHolder> =
		getPlacedAds.invoke().subMap(startIndex, startInclusive, endIndex, endInclusive)

	/**
	 * getOrPut stores the array, so every caller gets the same instance and can change its flags
	 * in place.
	 */
	fun getImpressionFlags(ad: Ad): BooleanArray = impressionFlags.getOrPut(ad) { booleanArrayOf(false, false, false, false, false) }

	/**
	 * Closed while a floating video or brand-safety replacement is active; requestAds does nothing
	 * until it is opened again.
	 */
	private var readyToFetch = true

	fun enableFetching() {
		readyToFetch = true
	}

	/**
	 * Moves the count forward and drops the pending holder, which lets the next requestAds fetch a
	 * new ad.
	 */
	fun advanceAdCount() {
		adCount += 1
		pendingAdHolder = null
	}

	/**
	 * Removes and destroys the unsafe ad's views, then loads either its Flint backup ad or a no-ad
	 * in its place with zero keywords and cursor. Fetching stays paused until the chain reaches
	 * chooseAdSource, which reopens the gate for a non-video result. Finally an analytics event
	 * records which replacement path was taken.
	 */
	fun replaceBrandUnsafeAd(adHolder: AdHolder, section: Section, floatingViewCoordinator: FloatingViewCoordinator) {
		val replacementMethod: String
		floatingViewCoordinator.removeFloatingView(adHolder.ad.position)
		adHolder.destroyAdView()
		val backupAd = adHolder.backupAd
		if (backupAd != null) {
			readyToFetch = false
			AdManager.log.debug("> Replacing it with the Flint backup Ad")
			backupAd.impressionReason = "brand_safety_flint_ad"
			val backupAdObservable = DfpAdHelper.loadAds(listOf(backupAd), 0, 0, fromBriefing, isPersistentVideoCapElapsed(), true, adQueryConfig, section, adIndex = adCount + 1)
			replacementMethod = "brand_safety_flint_ad"
			subscribeAdObservable(backupAdObservable, section, floatingViewCoordinator = floatingViewCoordinator)
		} else {
			// without a Flint backup ad, show a no-ad in place of the brand-unsafe ad
			readyToFetch = false
			AdManager.log.debug("> Replacing it with a no-ad")
			// apply changes the original Ad object in place, so the analytics bundle below sees
			// item as null and writes an empty content_type.
			val emptyAd = adHolder.ad.apply {
				impressionReason = "brand_safety_dropped"
				ad_type = "no-ad"
				item = null
			}
			val emptyAdObservable = DfpAdHelper.loadAds(listOf(emptyAd), 0, 0, fromBriefing, isPersistentVideoCapElapsed(), true, adQueryConfig, section, adIndex = adCount + 1)
			replacementMethod = "brand_safety_dropped"
			subscribeAdObservable(emptyAdObservable, section, floatingViewCoordinator = floatingViewCoordinator)
		}

		// report the reason for the replacement
		val data = Bundle()
		data.putString("content", adHolder.ad.sub_type)
		val item: ItemFromServer? = adHolder.ad.item
		data.putString("content_type", if (item != null) item.type else "")
		data.putString("method", replacementMethod)
		FlipboardManager.instance.analytics.logEvent("brand_safety_ad_dropped", data)
	}

	/**
	 * Collects the positions of placed web-view ads lying strictly before both the first visible
	 * item and the last placed ad. For example, with web-view ads at 3 and 8, a non-web-view ad at
	 * 12 and first visible item 10, headMap(10) gives {3, 8}. An empty map or no matches gives an
	 * empty set.
	 */
	fun webViewAdKeysBefore(currentFirstVisibleItemIndex: Int): Set<Int> =
		lastPlacedAdIndex.takeIf { it >= 0 }?.let { index ->
			getPlacedAds.invoke()
				.headMap(minOf(currentFirstVisibleItemIndex, index), false)
				.filterValues { it.ad.item?.isAdWithWebView == true }
				.takeIf { it.isNotEmpty() }?.keys
		} ?: emptySet()

	//destroy all current web view ads and reset ad count
	fun resetWebViewAds() {
		// Only the views are destroyed; the holders stay in the owner's map.
		adCount = 0
		getPlacedAds.invoke().values
			.filter { it.ad.item?.isAdWithWebView == true }
			.forEach { it.destroyAdView() }
		impressionFlags.clear()
		readyToFetch = true
	}

	/**
	 * Skipped when the ad has already logged its impression. The open-measurement impression is
	 * posted to the main thread because the session may be driven from another thread.
	 */
	fun logImpression(ad: Ad, list: List<String>?, event: PlacementEvent, adSession: AdSessionWrapper? = null, view: View? = null) {
		if (!ad.impressionLogged) {
			AdManager.logImpression(ad.impressionValue, event, list, fromBriefing, ad, view)
			FlipboardManager.instance.postOnMain { adSession?.trackImpression() }
		}
	}

	/**
	 * Starts at most one ad fetch, only when every gate allows it, and otherwise returns quietly
	 * so a later call can try again.
	 */
	fun requestAds(
		section: Section,
		adQueryFeedId: String,
		numPickedTargetingKeywords: Int,
		cursorTargetingInt: Int,
		firstVisibleItemIndex: Int,
		numVisibleItems: Int,
		isFetchingNextPage: Boolean,
		floatingViewCoordinator: FloatingViewCoordinator,
		brandSafetyTargetingKeysProvider: (() -> BrandSafetyTargetingKeys?)?
	) {
		val fl = FlipboardManager.instance
		if (fl.isAdsDisabled()) {
			return
		}
		// Requires the open gate, no running chain, no placed ad beyond the first visible item and
		// the limit not reached. For example, with the last ad at 5 and first visible item 4,
		// nothing is fetched until the user scrolls so item 5 or later is first. With no placed
		// ads the index is -1, so this check passes.
		if (readyToFetch && adDisposable == null && lastPlacedAdIndex <= firstVisibleItemIndex && !isAdLimitReached()) {
			// A holder that is still pending is offered to placement again instead of fetching a
			// new ad.
			pendingAdHolder?.let { adHolder ->
				tryToPlaceAd(adHolder)
				return
			}

			val log = AdManager.log
			val defaultAdPacing = getAdPacing(section.remoteId)
			val confAdPrep = AdHelper.getNglAdPrep()
			if (!fromBriefing) {
				// without a configured ad prep no items need to be shown before the next ad
				val adPreparation = if (confAdPrep == -1) { 0 } else { (defaultAdPacing - confAdPrep).coerceIn(0, defaultAdPacing) }

				if (log.isEnabled()) {
					Log.d(if (log === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name,
						"Ad prep = $confAdPrep, Ad pacing = $defaultAdPacing, items shown since last ad = $numVisibleItems")
				}

				if (numVisibleItems < adPreparation) {
					return
				}
			}

			var brandSafetyTargetingKeys : BrandSafetyTargetingKeys? = null
			if (AdHelper.isBrandSafetyEnabled(fromBriefing)) {
				// With brand safety on but no provider or no keys yet, the request is abandoned
				// without fetching.
				brandSafetyTargetingKeys = brandSafetyTargetingKeysProvider?.invoke() ?: return
				if (log.isEnabled()) {
					Log.d(if (log === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name,
						"Brand Safety tags ${brandSafetyTargetingKeys.tags}, " +
								"Keywords: ${brandSafetyTargetingKeys.keywords}, " +
								"Adjacent topics: ${brandSafetyTargetingKeys.adjacentTopics}, " +
								"Content Urls: ${brandSafetyTargetingKeys.contentUrls}")
				}
			}

			// Debug preference that shows a toast for each fetch.
			if (FlipboardPrefs.getPreferences().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
				val toastText = if (fromBriefing) {
					"Fetching next ad"
				} else {
					"Fetching next ad after $numVisibleItems items since last ad, Ad Prep=$confAdPrep Ad Pacing=$defaultAdPacing"
				}
				ToastUtils.show(activity, toastText)
			}
			// Used later to stamp each Flint ad with how long the request took.
			val startTime = System.currentTimeMillis()
			val adObs = if (FlipboardPrefs.getPreferences().getBoolean("pref_key_enable_dfp_direct_request", false)) {
				if (log.isEnabled()) {
					Log.d(if (log === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name, "Requesting an Ad from DFP")
				}
				// A synthetic native ad of type dfp-redirect sent straight to DFP, with the
				// current pacing as both its item and page minimums.
				val dfpRedirectAd = Ad()
				dfpRedirectAd.ad_type = "native"
				dfpRedirectAd.sub_type = "dfp_redirect"
				dfpRedirectAd.item = FeedItem().apply {
					type = "dfp-redirect"
				}
				dfpRedirectAd.min_items_before_shown = defaultAdPacing
				dfpRedirectAd.min_pages_before_shown = defaultAdPacing

				DfpAdHelper.loadAds(listOf(dfpRedirectAd), numPickedTargetingKeywords,
						cursorTargetingInt, fromBriefing, isPersistentVideoCapElapsed(), true, adQueryConfig, section,
						adIndex = adCount + 1, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
			} else {
				if (log.isEnabled()) {
					Log.d(if (log === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name, "Requesting an Ad from Flint")
				}
				// The Flint call runs on the IO scheduler. An empty result makes requireAds throw,
				// which ends the chain in ErrorHandler and, through doFinally, frees the next
				// request.
				ObservableUtils.subscribeOnIo(FlintAdService.fetchFlintAds(adQueryFeedId, null, null, 0, null, null, null, null,
					null, null, null, fromBriefing, true,
					AdHelper.buildAdRequestParams(
						true, fromBriefing, adCount + 1, isPersistentVideoCapElapsed(),
						section.meta.adHints?.let(DfpAdHelper::findDfpAdUnit),
						brandSafetyTargetingKeys = brandSafetyTargetingKeys), isPersistentVideoCapElapsed()))
					.doOnNext { requireAds(it) }
					.map { getAds(it) }
					.flatMap { ads -> loadAdsForList(numPickedTargetingKeywords, cursorTargetingInt, this, section, brandSafetyTargetingKeys, startTime, ads) }
			}
			subscribeAdObservable(adObs, section, cursorTargetingInt, isFetchingNextPage, floatingViewCoordinator)
		}
	}

	/**
	 * Also resets the count and flags and reopens the gate before disposing the running chain.
	 */
	fun destroy() {
		resetWebViewAds()
		adDisposable?.dispose()
	}

	/**
	 * Removes every placed ad after the last shown position, destroys its views and logs it, plus
	 * any pending holder, as UNPLACED. Only the removed map positions are returned. For example,
	 * with ads placed at 2, 7 and 11 and last shown position 7, the exclusive tailMap yields {11}.
	 */
	fun discardUnseenAds(lastItemShownPosition: Int): Set<Int> {
		AdManager.log.debug("AdManager:discardUnseenAds")
		val unseenAdPositions = mutableSetOf<Int>()
		val adsToDiscard = mutableListOf<AdHolder>()
		pendingAdHolder?.let { adsToDiscard.add(it) }
		pendingAdHolder = null
		val placedAds = getPlacedAds.invoke()
		placedAds.tailMap(lastItemShownPosition, false).let { tailAds ->
			tailAds.forEach { adIndex ->
				unseenAdPositions.add(adIndex.key)
				adsToDiscard.add(adIndex.value)
				adIndex.value.destroyAdView()
			}
			// Clearing the tailMap view removes those entries from the owner's backing TreeMap.
			tailAds.clear()
		}

		// logImpression skips any ad that has already logged its impression, so these become
		// UNPLACED only when they were never seen.
		adsToDiscard.forEach { holder ->
			logImpression(holder.ad, holder.ad.impression_tracking_urls, PlacementEvent.UNPLACED)
		}
		return unseenAdPositions
	}

	@Suppress("SameParameterValue")
	fun getAdPacing(sectionId: String): Int = AdManager.getAdPacing(sectionId, adCount, true, false)

	companion object {
		/** VAST video ads play where the VAST player is switched on. */
		fun isVastPlayable() = isPersistentVideoSupported

		/** DFP video ads play where the config allows DFP persistent video. */
		fun isDfpVideoPlayable() = isBriefingDfpPersistentVideoEnabled

		val isBriefingDfpPersistentVideoEnabled: Boolean
			get() = AppConfig.getConfig().enableBriefingDfpPersistentVideoAds

		val isPersistentVideoSupported: Boolean
			get() = ButtonSettings.isVastEnabled()

		// Restarts the frequency cap that isPersistentVideoCapElapsed checks.
		fun markPersistentVideoSeen() {
			val prefs = FlipboardPrefs.getPreferences().edit()
			prefs.putLong("last_persistent_video_ad_seen", System.currentTimeMillis())
			prefs.apply()
		}

		@Suppress("unused")
		fun clearPersistentVideoSeen() {
			val prefs = FlipboardPrefs.getPreferences().edit()
			prefs.remove("last_persistent_video_ad_seen")
			prefs.apply()
		}

		// Stamps each ad's loading time, then picks the DFP call to use.
		private fun loadAdsForList(
			numPickedTargetingKeywords: Int,
			cursorTargetingInt: Int,
			adManager: BriefingAdManager,
			section: Section,
			brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
			startTime: Long,
			ads: List<Ad>): Observable<AdHolder> {
			for (ad in ads) {
				ad.setLoadingTime(System.currentTimeMillis() - startTime)
			}

			// The first ad that is not a DFP redirect decides the path: a floor price (flcpm)
			// selects the floor-price loader, and a missing ad or missing flcpm selects the plain
			// loader.
			val firstFlintAd = ads.find { it.sub_type != "dfp_redirect" }

			//decide what to use based on if the ad has flcpm(ecpm floor price)
			return if (firstFlintAd?.flcpm != null) {
				DfpAdHelper.loadAdsWithFloorPrice(ads, numPickedTargetingKeywords, cursorTargetingInt, adManager.fromBriefing, adManager.isPersistentVideoCapElapsed(), true, adManager.adQueryConfig, section, adIndex = adManager.adCount + 1, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
			} else {
				DfpAdHelper.loadAds(ads, numPickedTargetingKeywords, cursorTargetingInt, adManager.fromBriefing, adManager.isPersistentVideoCapElapsed(), true, adManager.adQueryConfig, section, adIndex = adManager.adCount + 1, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
			}
		}

		// Only valid standard MRAID ads wait for their web view to load; every other holder passes
		// straight through.
		private fun prepareAdHolder(adManager: BriefingAdManager, cursorTargetingInt: Int, holder: AdHolder): ObservableSource<AdHolder> {
			val ad = holder.ad
			if (ad.ad_type == "standard" && ad.item?.isMraidAd == true && ad.isValid) {
				// The view is built on the main thread and emits once it reports loaded. If
				// loading exceeds the configured seconds, timeout errors the chain, the ad is
				// logged as UNPLACED, and the error still reaches the subscriber.
				val mraidReady = Observable.create<AdHolder> { emitter -> bindMraidView(holder, adManager, cursorTargetingInt, ad, emitter) }
				return mraidReady.subscribeOn(AndroidSchedulers.mainThread())
					.timeout(AppConfig.getConfig().briefingMraidAdsTimeoutSeconds, TimeUnit.SECONDS)
					.doOnError { onMraidLoadError(adManager, ad, it) }
			}
			return Observable.just(holder)
		}

		private fun bindMraidView(holder: AdHolder, adManager: BriefingAdManager, cursorTargetingInt: Int, ad: Ad, emitter: ObservableEmitter<AdHolder>) {
			// The text offset in pixels applies only outside briefings.
			val mraidView = MraidAdView(adManager.activity, if (adManager.fromBriefing) null else AppBundleUtils.dpToPx(adManager.activity, cursorTargetingInt.toFloat()))
			mraidView.onMraidViewLoaded = {
				emitter.onNext(holder)
				emitter.onComplete()
			}
			mraidView.setAd(ad.item)
			holder.mraidView = mraidView
		}

		private fun onMraidLoadError(adManager: BriefingAdManager, ad: Ad, e: Throwable) {
			adManager.logImpression(ad, ad.impression_tracking_urls, PlacementEvent.UNPLACED)
			CrashReporter.logNonFatal(e)
		}

		// Branches are checked in order, so an ad that is both VAST and DFP persistent video takes
		// the VAST path. Neither video path is used while a next page is being fetched. Both video
		// paths close the fetch gate until the floating view is dismissed, and the plain path
		// reopens it.
		private fun chooseAdSource(isFetchingNextPage: Boolean, adManager: BriefingAdManager, floatingViewCoordinator: FloatingViewCoordinator, section: Section, cursorTargetingInt: Int, holder: AdHolder): Observable<AdHolder> {
			val item = holder.ad.item
			val dfpUnifiedNativeAd = item?.dfpUnifiedNativeAd
			val refersTo = item?.refersTo
			return when {
				holder.ad.isVast && isPersistentVideoSupported && !isFetchingNextPage -> {
					adManager.readyToFetch = false
					Observable.create<AdHolder> { emitter -> bindVastAd(adManager, floatingViewCoordinator, holder, section, emitter) }
				}
				holder.ad.isDfpPersistentVideo && refersTo != null && isBriefingDfpPersistentVideoEnabled && !isFetchingNextPage -> {
					adManager.readyToFetch = false
					Observable.create<AdHolder> { emitter ->
						bindPersistentVideoAd(adManager, cursorTargetingInt, holder, floatingViewCoordinator, item, section, dfpUnifiedNativeAd, refersTo, emitter)
					}
				}
				else -> {
					adManager.readyToFetch = true
					Observable.just(holder)
				}
			}
		}

		private fun bindVastAd(adManager: BriefingAdManager, floatingViewCoordinator: FloatingViewCoordinator, holder: AdHolder, section: Section, emitter: ObservableEmitter<AdHolder>) {
			// The layout depends on whether the ad is in a briefing.
			val android = VastAdView(adManager.activity, if (adManager.fromBriefing) R.layout.vast_item else R.layout.vast_item_island)
			val ad = holder.ad
			android.bind(adManager, section, ad, true)
			holder.floatingView = android
			// Emits at once if the view is already laid out. Otherwise it emits after the first
			// layout pass, and the listener removes itself so the holder is emitted only once.
			if (ViewCompat.isLaidOut(android) && !android.isLayoutRequested) {
				emitter.onNext(holder)
				emitter.onComplete()
			} else {
				android.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
					override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
						v.removeOnLayoutChangeListener(this)
						emitter.onNext(holder)
						emitter.onComplete()
					}
				})
			}
			// The view is added only after the listener is attached, so a layout triggered by
			// adding it is not missed.
			floatingViewCoordinator.addFloatingView(android, holder.ad.position)
		}

		private fun bindPersistentVideoAd(
			adManager: BriefingAdManager,
			cursorTargetingInt: Int,
			holder: AdHolder,
			floatingViewCoordinator: FloatingViewCoordinator,
			item: FeedItem?,
			section: Section,
			dfpUnifiedNativeAd: NativeAd?,
			refersTo: FeedItem,
			emitter: ObservableEmitter<AdHolder>
		) {
			// Builds an ad item view for the DFP native video, wires click and impression logging,
			// and emits once its floating view is laid out.
			val paddingPx = adManager.activity.resources.getDimensionPixelSize(R.dimen.persistent_video_padding)
			val islandAdLayout = if (adManager.fromBriefing) R.layout.ad_item_persistent_video else R.layout.ad_item_persistent_video_island
			val textTreatmentLayout = if (adManager.fromBriefing) null else AppBundleUtils.dpToPx(adManager.activity, cursorTargetingInt.toFloat())
			val adapter = AdItemView.create(adManager.activity, islandAdLayout, true, textTreatmentLayout = textTreatmentLayout)
			val adView = adapter.getAdView()
			// Extra top and bottom padding is applied only outside briefings.
			if (!adManager.isFromBriefing) {
				adView.setPadding(adView.paddingLeft, paddingPx, adView.paddingRight, paddingPx)
			}
			adView.setNativeAd(dfpUnifiedNativeAd)
			adapter.bind(null, section, item)
			adapter.setOnClickListener { onAdClicked(refersTo, it) }
			// On the first session start before any impression, the cap timer is restarted and the
			// linked Flint ad's impression is logged.
			adapter.setOnSessionBegun {
				if (!holder.ad.impressionLogged) {
					markPersistentVideoSeen()
					refersTo.flintAd?.let { adManager.logImpression(it, it.impression_tracking_urls, PlacementEvent.IMPRESSION) }
				}
			}

			val pv = adapter.getFloatingView()
			holder.floatingView = pv
			val pvView = pv.view
			if (ViewCompat.isLaidOut(pvView) && !pvView.isLayoutRequested) {
				emitter.onNext(holder)
				emitter.onComplete()
			} else {
				pvView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
					override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
						v.removeOnLayoutChangeListener(this)
						emitter.onNext(holder)
						emitter.onComplete()
					}
				})
			}
			floatingViewCoordinator.addFloatingView(pv, holder.ad.position)
			// Dismissing the floating video reopens fetching, which chooseAdSource closed.
			floatingViewCoordinator.setOnFloatingViewDismissed(adManager::enableFetching)
		}

		private fun onAdClicked(item: FeedItem, v: View) {
			AdManager.logClick(item.clickValue, item.clickTrackingUrls, item.flintAd, null, null, true)
		}

		// The holder gets the pacing computed at subscribe time. It is stored as pending before
		// the placement attempt, so if placement does not happen now, requestAds offers it again.
		private fun onAdHolderReady(adManager: BriefingAdManager, defaultAdPacing: Int, holder: AdHolder) {
			holder.ad.min_items_before_shown = defaultAdPacing
			holder.ad.min_pages_before_shown = defaultAdPacing
			adManager.pendingAdHolder = holder
			adManager.tryToPlaceAd(holder)
		}

		// Called from doFinally, which lets requestAds start a new chain.
		private fun clearDisposable(adManager: BriefingAdManager) {
			adManager.adDisposable = null
		}

		// Turns an empty or missing ad list into an error so the chain stops before DFP loading.
		private fun requireAds(fl: FlintObject) {
			val ads = fl.ads
			if (ads == null || ads.isEmpty()) {
				throw RuntimeException("No ads in result object")
			}
		}

		private fun getAds(fl: FlintObject): List<Ad> = fl.ads
	}
}
