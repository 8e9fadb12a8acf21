// Stand-in for the Google Mobile Ads SDK parts that are not served (ad services are not rebuilt): the members the app calls.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.ResponseInfo

/** A native ad as the SDK delivers it. */
abstract class NativeAd {
    abstract val advertiser: String?
    abstract val responseInfo: ResponseInfo?

    abstract fun destroy()
}
