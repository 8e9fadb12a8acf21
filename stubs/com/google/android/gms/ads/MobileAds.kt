// Stand-in for the Google Mobile Ads SDK parts that are not served (ad services are not rebuilt): the members the app calls.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize(context: Context) {
        // Only sets a flag in this stub; the SDK itself starts initializing along with its
        // mediation adapters.
        isInitialized = true
    }

    /** The SDK's debug menu for an ad unit; the stand-in has none to show. */
    @JvmStatic
    fun openDebugMenu(context: Context, adUnitId: String) {}
}
