// Stand-in for the OM SDK (Open Measurement, partner build), which is not served: the members the app calls.
package com.iab.omid.library.flipboard.adsession

import android.view.View
import java.lang.ref.WeakReference

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    var adView: WeakReference<View>? = null
        private set

    var isStarted = false
        private set

    var isFinished = false
        private set

    /** Impressions that the session's events reported. */
    var impressions = 0
        internal set

    fun registerAdView(view: View?) {
        adView = view?.let { WeakReference(it) }
    }

    fun start() {
        isStarted = true
    }

    fun finish() {
        isFinished = true
        adView = null
    }

    companion object {
        /**
         * Makes a session even before Omid.activate, unlike the OM SDK, which throws then.
         */
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext) = AdSession(configuration, context).also { sessions.add(it) }

        /** The sessions made, newest last. */
        val sessions = mutableListOf<AdSession>()
    }
}
