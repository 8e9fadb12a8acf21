// Stand-in for the Google Mobile Ads SDK parts that are not served (ad services are not rebuilt): the members the app calls.
package com.google.android.gms.ads.nativead

/** A native ad in a custom format of the ad server; it reports its own clicks. */
abstract class NativeCustomFormatAd {
    abstract fun performClick(assetName: String)

    abstract fun destroy()
}
