package flipboard.model

/** What a report of a bad ad tells the server about the ad. */
data class AdReportingBody(
    val title: String? = null,
    val excerptText: String? = null,
    val advertiserName: String? = null,
    val mediationAdapterClassName: String? = null,
    val advertiserImageUrl: String? = null,
    val clickUrl: String? = null,
    val impressionUrl: String? = null,
    val flintAdId: String? = null,
    val campaignId: String? = null,
    val dfpAdUnitId: String? = null
) {
    /** The body as the server takes it. */
    val wrapper get() = AdReportingBodyFlapWrapper(this)
}
