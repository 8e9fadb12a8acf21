/*
 * Sends ad, event, metric, promotion and brand-safety requests through Retrofit and OkHttp, and
 * returns RxJava Observables. Each Flint call picks a FlintApi client that is built lazily on the
 * shared network client. The briefing client adds the advertising, briefing and network-tracking
 * interceptors. The Flipboard client adds the advertising, user and tracking interceptors. The ad
 * API client adds none and uses a fixed base URL. The optional provider, listener and mapper
 * lambdas replace the network call when they are set and return non-null. The advertising id and
 * limit-tracking flag are kept in object fields that every request shares through the advertising
 * interceptor.
 */
package flipboard.service

import app.ads2.AdHelper
import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.ads.DebugLog
import app.ads.FlipLogger
import app.ads.LocationPrompts
import app.ads.VideoSourceManager
import consent.AdParams
import consent.CcpaConsent
import consent.GdprConsent
import experiments.ExperimentLogger
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.Observable
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import json.JsonUtils
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import util.AppBundleUtils
import util.subscribeOnIo

object FlintAdService {

    /**
     * Read on every briefing request; a null provider or a null result leaves user_id off the URL.
     */
    var userIdProvider: (() -> String?)? = null
    /**
     * Read on every briefing request; app_version is added only when this returns non-null.
     */
    var appVersionProvider: (() -> String?)? = null
    /**
     * When set, fetchFlintEvent returns its result instead of calling the network and falls
     * through only on null. fetchFlintAds also calls it, but only for side effects.
     */
    private var impressionListener: ((String, String) -> Observable<FlintObject>?)? = null
    /**
     * When set and non-null, its Observable replaces the fetchAds network call in fetchFlintAds.
     */
    private var flintAdProvider: (() -> Observable<FlintObject>?)? = null
    /**
     * Checked first by fetchFlintAd; a non-null result skips the network entirely.
     */
    private var adResponseMapper: ((String) -> Observable<FlintObject>?)? = null

    /**
     * Advances once per fetchFlintAds call that has an ad override, so successive calls rotate
     * through the comma-separated endpoints.
     */
    private var overrideIndex = 0

    /**
     * Stays null until a lookup succeeds; once set, it is reused for all later requests and never
     * looked up again.
     */
    private var advertisingId: String? = null
    private var isLimitAdTracking = false

    /**
     * Adds locale and device query parameters to every request on the briefing and Flipboard
     * clients. It also sets the User-Agent from the WebView default when one is available.
     */
    private val advertisingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val newUrl = chain.request().url.newBuilder()
            newUrl.addQueryParameter("locale", Locale.getDefault().toString())
            newUrl.addQueryParameter("device", Build.DEVICE)
            newUrl.addQueryParameter("model", FlipboardManager.instance.deviceModel())
            newUrl.addQueryParameter("udid", FlipboardManager.instance.getInstallationId())
            newUrl.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)

            // fetch advertising id, retrying a limited number of times, but only pass it if we get it
            if (advertisingId == null && adFailureCount < 3) {
                // The lookup blocks, so it runs inside the interceptor on the thread that executes
                // the request.
                try {
                    val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                    // A null result neither sets the id nor counts as a failure, so the lookup is
                    // tried again on the next request.
                    if (idInfo != null) {
                        advertisingId = idInfo.id
                        isLimitAdTracking = idInfo.isLimitAdTrackingEnabled
                    }
                } catch (e: Exception) {
                    if (FlipLogger.MAIN.isEnabled()) {
                        Log.w(FlipLogger.getTag(), "Play Services not available", e)
                    }
                    // Only exceptions count toward the limit: after three failed lookups, no later
                    // request carries advertising_id or limit_ad_tracking.
                    adFailureCount++
                }

            }

            // Both advertising parameters are added only once an id has been obtained.
            if (advertisingId != null) {
                if (!isLimitAdTracking) {
                    newUrl.addQueryParameter("advertising_id", advertisingId)
                } else {
                    // Pass a blank key
                    newUrl.addQueryParameter("advertising_id", UUID(0, 0).toString())
                }
                newUrl.addQueryParameter("limit_ad_tracking", isLimitAdTracking.toString())
            }

            // The rebuilt URL, carrying all added parameters, replaces the original one on a copy
            // of the request.
            val original = chain.request()
            val request = original.newBuilder().url(newUrl.build())
            // Looked up on every request; when it is null, the request keeps whatever User-Agent
            // it already had.
            val defaultUserAgentString: String? = WebSettings.getDefaultUserAgent(FlipboardManager.instance.appContext)
            if (defaultUserAgentString != null) {
                request.header("User-Agent", DebugLog.formatFlipboardAndroidUserAgent(defaultUserAgentString))
            }
            return chain.proceed(request.build())
        }
    }

    /**
     * Created on first use, when the briefing client is built.
     */
    private val briefingInterceptorLazy = lazy { BriefingInterceptor() }

    private val briefingInterceptorFactory: BriefingInterceptor
        get() = briefingInterceptorLazy.value

    /**
     * Adds isFlipboardInstalled, a fixed ver and user_id_type to each request. It adds the
     * briefing user id and app version only when the providers return them.
     */
    private class BriefingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val newUrl = chain.request().url.newBuilder()
            newUrl.addQueryParameter("isFlipboardInstalled", "true")

            val userId = userIdProvider?.invoke()
            if (userId != null) {
                newUrl.addQueryParameter("user_id", userId)
            }

            newUrl.addQueryParameter("ver", "0.73")

            val versionName = appVersionProvider?.invoke()
            if (versionName != null) {
                newUrl.addQueryParameter("app_version", versionName)
            }

            newUrl.addQueryParameter("user_id_type", "flipboard_briefing_access_token")

            val newRequest = chain.request().newBuilder().url(newUrl.build()).build()
            return chain.proceed(newRequest)
        }
    }

    /**
     * Records each request URL in analytics and passes the request on unchanged. Both Flint
     * clients install it last, so the URL it records already carries the query parameters added by
     * the earlier interceptors.
     */
    private val userInterceptor = Interceptor { chain ->
        // mark the fact that we've used the network
        FlipboardManager.instance.analytics.trackNetworkUrl(chain.request().url.toString())
        chain.proceed(chain.request())
    }

    private val userInterceptorLazy = lazy { UserInterceptor() }

    // cache some objects to prevent recolleting
    private val userInterceptorFactory: UserInterceptor
        get() = userInterceptorLazy.value

    /**
     * Interceptors run in the order they are added, so the advertising parameters are added first
     * and the briefing ones after.
     */
    private val briefingClientLazy = lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.interceptors().add(advertisingInterceptor)
        builder.interceptors().add(briefingInterceptorFactory)
        builder.interceptors().add(userInterceptor)
        createClientBuilder(builder.build()).build().create(FlintApi::class.java)
    }

    /**
     * Same as the briefing client, except that UserInterceptor supplies user_id and ver from the
     * signed-in user.
     */
    private val flipboardClientLazy = lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.interceptors().add(advertisingInterceptor)
        builder.interceptors().add(userInterceptorFactory)
        builder.interceptors().add(userInterceptor)
        createClientBuilder(builder.build()).build().create(FlintApi::class.java)
    }

    /**
     * Uses the shared client without the extra interceptors, and a fixed base URL instead of the
     * Flint override.
     */
    private val adApiClientLazy = lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        createClientBuilder(
            builder.build(),
            "https://adapi.service.example/"
        ).build().create(FlintApi::class.java)
    }

    /**
     * A plain OkHttpClient, not a Retrofit service, with a disk cache of 10 * 1024 * 1024 =
     * 10,485,760 bytes in a private app directory. fetchBrandSafetyKeys reads through this cache.
     */
    private val brandSafetyClientLazy = lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        val cacheDirectory = FlipboardManager.instance.appContext.getDir("brand-safety-cache", Context.MODE_PRIVATE)
        builder.cache(Cache(cacheDirectory, (10 * 1024 * 1024).toLong()))
        builder.build()
    }

    private val brandSafetyClient: OkHttpClient
        get() = brandSafetyClientLazy.value

    /**
     * Get the Flint API client
     * @param useBriefingToken to load briefing flint endpoint
     * @return Flint API
     */
    private fun getClient(useBriefingToken: Boolean): FlintApi{
        return if (useBriefingToken) briefingClient else flipboardClient
    }

    private val briefingClient: FlintApi get() {
        return briefingClientLazy.value
    }

    private val flipboardClient: FlintApi get() {
        return flipboardClientLazy.value
    }

    private val adApiClient: FlintApi get() {
        return adApiClientLazy.value
    }

    /**
     * Counts failed advertising id lookups; the interceptor stops trying once this reaches 3.
     */
    private var adFailureCount = 0

    /**
     * Without baseUrl, the Flint override URL is used. A missing trailing slash is added because
     * Retrofit requires base URLs to end in one; for example, "api" becomes "api/".
     */
    private fun createClientBuilder(okHttpClient: OkHttpClient, baseUrl: String? = null): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        builder.client(okHttpClient)
        val url = baseUrl ?: FlintOverrides.getFlintBaseUrl()
        builder.baseUrl(if (url.endsWith("/")) url else "$url/")
        builder.addConverterFactory(GsonConverterFactory.create(JsonUtils.mapper))
        return builder
    }

    @JvmStatic
    fun fetchFlintAd(value: String, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> {
        // A mapper that returns null falls back to the network call, sent with the running
        // experiments list.
        return adResponseMapper?.invoke(value) ?: getClient(fromBriefing).fetchAd(value, timestamp, ExperimentLogger.getRunningExperimentsList())
    }

    @JvmStatic
    fun fetchFlintEvent(value: String, event: String, timestamp: Long, fromBriefing: Boolean, reason: String?): Observable<FlintObject> {
        return impressionListener?.invoke(value, event)
                ?: getClient(fromBriefing).fetchEvent(value, event, timestamp, reason, ExperimentLogger.getRunningExperimentsList())
    }

    @JvmStatic
    fun fetchFlintMetric(metric: String, duration: Long, timestamp: Long, uniquesDisplayedCount: Int?, engagementCount: Int?, expandMode: Int?, fromBriefing: Boolean): Observable<FlintObject> {
        // Always goes to the network; no override lambda applies to metrics.
        return getClient(fromBriefing).fetchMetric(metric, duration, timestamp, uniquesDisplayedCount, engagementCount, expandMode, ExperimentLogger.getRunningExperimentsList())
    }

    @JvmStatic
    fun fetchFlintAds(sectionId: String, partnerId: String?, topicIds: List<String>?, pageIndex: Int,
                      impressionValue: String?, impressionEvent: String?, impressionTimestamp: Long?, pagesSinceLastAd: Int?, subscriptionStatus: String?,
                      rootTopic: String?, refresh: Boolean?, fromBriefing: Boolean, isNgl: Boolean, customParams: Map<String, Any>?,
                      canPlaceVideo: Boolean = true, adFormats: String? = null): Observable<FlintObject> {
        // The ad override is a comma-separated list of endpoints; when it is absent, no override
        // is sent.
        val overrides = FlintOverrides.getAdOverride()
        val override: String?
        if (overrides != null) {
            val endPoints = overrides.split(",")
            // For example, overrides "a,b,c" with overrideIndex 4 pick endpoints[4 % 3] =
            // endpoints[1], which is "b".
            override = endPoints[overrideIndex % endPoints.size]
            val log = AdManager.log
            if (log.isEnabled()) {
                Log.d(if (log === FlipLogger.MAIN) FlipLogger.getTag() else "${FlipLogger.getTag()}: ${log.name}", "ad override: $override")
            }
            overrideIndex++
        } else {
            override = null
        }
        val endpoint = FlintOverrides.getOrderOverride()
        // Sends null only for a logged-out user when video may be placed; every other case sends
        // "never".
        val youthProtection = if (VideoSourceManager.isUserLoggedOut() && canPlaceVideo) null else "never"
        val accountId = FlipboardManager.instance.user.uid
        // The US privacy string is sent only when CCPA targeting is enabled, and the GDPR string
        // only when GDPR applies.
        val consentString = if (CcpaConsent.isTargetingEnabled) CcpaConsent.getUsPrivacy() else null
        val gdpr = if (GdprConsent.isGdprApplicable) GdprConsent.getConsentString() else null
        // Reads the last location twice; with no location, both lat and lng are null.
        val lat = LocationPrompts.getLastLocation()?.latitude
        val lng = LocationPrompts.getLastLocation()?.longitude
        val listener = impressionListener
        // The listener is called here only for its side effects, and its returned Observable is
        // discarded. The impression fields are still passed to fetchAds.
        if (listener != null && impressionValue != null && impressionEvent != null && impressionTimestamp != null) {
            listener.invoke(impressionValue, impressionEvent)
        }
        // The elvis binds looser than doOnNext, so only network responses are logged, not results
        // from the provider.
        return flintAdProvider?.invoke()
                ?: getClient(fromBriefing).fetchAds(sectionId, partnerId, topicIds, pageIndex,
                        override, endpoint, impressionValue, impressionEvent, impressionTimestamp, pagesSinceLastAd, subscriptionStatus,
                        accountId, rootTopic, refresh, youthProtection, ExperimentLogger.getRunningExperimentsList(),
                        isNgl, consentString, adFormats, gdpr, customParams?.let { with(AdHelper) { it.joinQueryParams() } }, lat, lng, AdParams.getAdParams())
                .doOnNext { flintObject -> logFlintAd(flintObject) }
    }

    private fun logFlintAd(flintObject: FlintObject) {
        // Only users listed in the config's debugUsers have the ad JSON written to the Crashlytics
        // log.
        if (AppConfig.getConfig().debugUsers.contains(FlipboardManager.instance.user.uid)) {
            val formatted = JsonUtils.toJson(flintObject)
            if (formatted != null) {
                FirebaseCrashlytics.getInstance().log("Flint Ad Received - $formatted")
            }
        }
    }

    @JvmStatic
    fun fetchAdPromote(id: CharSequence, lineItemId: CharSequence?, filter: CharSequence?, lang: CharSequence?, gateway: Int = 0): Observable<FeedItemStream> {
        // Always uses the ad API client, never the briefing or Flipboard client.
        return adApiClient.getAdPromote(id, lineItemId, filter, lang, gateway)
    }

    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // Accepts a cached response up to 30 days old, so repeat requests for the same URL can be
        // answered from brandSafetyClient's disk cache.
        val cacheControl = CacheControl.Builder().maxAge(30, TimeUnit.DAYS).build()

        // The Call is created when this method runs but is executed only inside map, after
        // subscribeOnIo moves the work to the IO scheduler.
        val responseObservable = Observable.just(
            brandSafetyClient.newCall(
                Request.Builder().cacheControl(cacheControl).url(url).build()
            )
        )
        // use closes the response after the body is read; a missing body is passed to the JSON
        // parser as null.
        return responseObservable.subscribeOnIo().map { call ->
            call.execute().use { response ->
                JsonUtils.fromJson(response.body?.string(), BrandSafetyKeys::class.java)
            }
        }
    }

    /**
     * Adds the signed-in user's uid and the app version name; only the Flipboard client installs
     * it.
     */
    private class UserInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val newUrl = chain.request().url.newBuilder()
            newUrl.addQueryParameter("user_id", FlipboardManager.instance.user.uid)
            newUrl.addQueryParameter("ver", FlipboardManager.instance.appVersionName)

            val newRequest = chain.request().newBuilder().url(newUrl.build()).build()
            return chain.proceed(newRequest)
        }
    }
}
