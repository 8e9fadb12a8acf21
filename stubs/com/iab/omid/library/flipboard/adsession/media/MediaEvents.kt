// Stand-in for the OM SDK (Open Measurement, partner build), which is not served: the members the app calls.
package com.iab.omid.library.flipboard.adsession.media

import com.iab.omid.library.flipboard.adsession.AdSession

/** The playback events of a video ad's session; kept in order so that a caller can read them back. */
class MediaEvents private constructor(private val adSession: AdSession) {
    val events = mutableListOf<String>()

    /**
     * Ignores duration and volume in this stub, unlike the OM SDK, which throws when duration is
     * not above zero or volume lies outside 0 to 1.
     */
    fun start(duration: Float, volume: Float) = record("start")
    fun firstQuartile() = record("firstQuartile")
    fun midpoint() = record("midpoint")
    fun thirdQuartile() = record("thirdQuartile")
    fun complete() = record("complete")
    fun pause() = record("pause")
    fun resume() = record("resume")
    fun playerStateChange(state: PlayerState) = record("playerStateChange:$state")

    private fun record(event: String) {
        check(adSession.isStarted && !adSession.isFinished) { "AdSession is not started" }
        events.add(event)
    }

    companion object {
        @JvmStatic
        fun createMediaEvents(adSession: AdSession) = MediaEvents(adSession)
    }
}

enum class PlayerState { MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN }

enum class Position { PREROLL, MIDROLL, POSTROLL, STANDALONE }

/** How a video ad plays: whether it can be skipped, starts by itself, and where it stands. */
class VastProperties private constructor(val isSkippable: Boolean, val isAutoPlay: Boolean, val position: Position) {
    companion object {
        @JvmStatic
        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) = VastProperties(false, isAutoPlay, position)
    }
}
