/*
 * Holds on/off switches for ad formats, with promoted collections off by default.
 */
package app.ads.omid

class AdConfig(
    val enable300x250Ads: Boolean = true,
    val enable300x600Ads: Boolean = true,
    val enableFullPageAds: Boolean = true,
    val enablePromotedCollection: Boolean = false
)
