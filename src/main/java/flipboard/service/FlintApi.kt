/*
 * Declares the ad server's GET endpoints for Retrofit, each answering as an RxJava Observable.
 * Retrofit leaves null query values out of the URL and sends a list as one repeated parameter per
 * element, which is how experiments and topic ids go out.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/** The ad server (Flint): ads for a section, and the events and metrics of the ads shown. */
interface FlintApi {
    @GET("v3/ad")
    fun fetchAd(@Query("value") value: String, @Query("timestamp") timestamp: Long, @Query("experiments") experiments: List<String>?): Observable<FlintObject>

    /**
     * Reports an event of the ad identified by value; reason is left out when null.
     */
    @GET("v3/event")
    fun fetchEvent(
        @Query("value") value: String,
        @Query("event") event: String,
        @Query("timestamp") timestamp: Long,
        @Query("reason") reason: String?,
        @Query("experiments") experiments: List<String>?
    ): Observable<FlintObject>

    /**
     * Reports a timed metric; the three counts are sent only when given.
     */
    @GET("v3/metric")
    fun fetchMetric(
        @Query("metric") metric: String,
        @Query("duration") duration: Long,
        @Query("timestamp") timestamp: Long,
        @Query("uniques_displayed") uniquesDisplayedCount: Int?,
        @Query("engagement_count") engagementCount: Int?,
        @Query("expand_mode") expandMode: Int?,
        @Query("experiments") experiments: List<String>?
    ): Observable<FlintObject>

    /**
     * Every annotated parameter becomes a named query parameter, and adParams adds each of its
     * entries as one more after them; only the section id, page index and ngl flag are always
     * sent.
     */
    @GET("v3/ads")
    fun fetchAds(
        @Query("section_id") sectionId: String,
        @Query("partner_id") partnerId: String?,
        @Query("topic_ids") topicIds: List<String>?,
        @Query("page_index") pageIndex: Int,
        @Query("ad_override") adOverride: String?,
        @Query("order_override") orderOverride: String?,
        @Query("impression_value") impressionValue: String?,
        @Query("impression_event") impressionEvent: String?,
        @Query("impression_timestamp") impressionTimestamp: Long?,
        @Query("pages_since_last_ad") pagesSinceLastAd: Int?,
        @Query("subscription_status") subscriptionStatus: String?,
        @Query("account_id") accountId: String?,
        @Query("root_topic") rootTopic: String?,
        @Query("refresh") refresh: Boolean?,
        @Query("youth_protection") youthProtection: String?,
        @Query("experiments") experiments: List<String>?,
        @Query("ngl") isNgl: Boolean,
        @Query("us_privacy") usPrivacy: String?,
        @Query("ad_formats") adFormats: String?,
        @Query("gdpr_consent") gdprConsent: String?,
        @Query("cust_params") customParams: String?,
        @Query("lat") lat: Double?,
        @Query("lng") lng: Double?,
        @retrofit2.http.QueryMap adParams: Map<String, String>
    ): Observable<FlintObject>

    /**
     * Returns feed items rather than an ad object; the CharSequence values go out as their
     * toString text, and gateway is always sent.
     */
    @GET("v3/promote")
    fun getAdPromote(
        @Query("id") id: CharSequence,
        @Query("line_item_id") lineItemId: CharSequence?,
        @Query("filter") filter: CharSequence?,
        @Query("lang") lang: CharSequence?,
        @Query("gateway") gateway: Int
    ): Observable<FeedItemStream>
}
