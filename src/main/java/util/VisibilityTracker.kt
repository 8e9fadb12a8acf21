/*
 * Turns on/off calls for a view into impression and view-time callbacks.
 */
package util

import android.os.SystemClock
import android.view.View

/**
 * Follows whether a view is on screen: each time it comes into view the listener records an
 * impression, and when it leaves, how long it was seen.
 */
class VisibilityTracker(private val listener: Listener) {

    /**
     * Receives one impression each time the view comes into view, and optionally the time it
     * stayed there.
     */
    interface Listener {
        fun trackImpression()

        /** The view was in view for [duration] milliseconds. */
        fun onViewed(duration: Long) {}
    }

    /**
     * -1 means not in view; otherwise it holds the time the view came into view.
     */
    private var visibleSince = -1L

    /**
     * Repeated calls with the same state do nothing, so one appearance counts as only one
     * impression.
     */
    fun setActive(active: Boolean) {
        if (active && visibleSince < 0) {
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
            visibleSince = SystemClock.elapsedRealtime()
            listener.trackImpression()
        } else if (!active && visibleSince >= 0) {
            // For example, in view at 10 000 ms and out of view at 12 500 ms gives 2 500.
            val duration = SystemClock.elapsedRealtime() - visibleSince
            // Reset before the callback, so a setActive(true) made from inside onViewed starts a
            // new period.
            visibleSince = -1L
            listener.onViewed(duration)
        }
    }
}
