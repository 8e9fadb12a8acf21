// Stand-in for the OM SDK (Open Measurement, partner build), which is not served: the members the app calls.
package com.iab.omid.library.flipboard.adsession

/** Ad lifecycle events of one session; events of a session that is not started are refused. */
class AdEvents private constructor(private val adSession: AdSession) {
    var isLoaded = false
        private set

    var impressions = 0
        private set

    fun loaded() {
        check(adSession.isStarted && !adSession.isFinished) { "AdSession is not started" }
        isLoaded = true
    }

    /** The loaded event of a video ad, with its VAST properties. */
    fun loaded(vastProperties: com.iab.omid.library.flipboard.adsession.media.VastProperties) {
        loaded()
    }

    fun impressionOccurred() {
        check(adSession.isStarted && !adSession.isFinished) { "AdSession is not started" }
        impressions++
        adSession.impressions++
    }

    companion object {
        @JvmStatic
        fun createAdEvents(adSession: AdSession) = AdEvents(adSession)
    }
}
