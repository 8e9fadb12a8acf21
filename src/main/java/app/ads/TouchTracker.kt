/*
 * Decides during a single gesture whether the finger has swiped far enough right to count as a
 * back action. Its state fields are public so the caller can update them as later events arrive.
 */
package app.ads

import android.view.MotionEvent

/**
 * Follows one touch gesture from its ACTION_DOWN and tells when it has become a swipe back: one
 * finger moving right, mostly sideways, further than a few touch slops. A gesture that began while
 * back was disabled never counts.
 */
class TouchTracker(down: MotionEvent, private val touchSlop: Int, backEnabled: Boolean) {
    private val downX = down.x
    private val downY = down.y

    /**
     * Starts from backEnabled and can be switched off by the caller part-way through the gesture.
     */
    @JvmField var active = backEnabled
    /**
     * Read from the down event; any value above one blocks the swipe in checkMove.
     */
    @JvmField var pointerCount = down.pointerCount
    /** Set once the gesture was taken as a back action; the rest of it goes to nobody else. */
    @JvmField var consumed = false

    fun checkMove(move: MotionEvent): Boolean {
        // A swipe is never recognised while the tracker is inactive or more than one finger is
        // down. An already consumed gesture returns false here, because the swipe was reported on
        // the move that consumed it.
        if (!active || consumed || pointerCount > 1) return false
        val dx = move.x - downX
        val dy = Math.abs(move.y - downY)
        // With a touchSlop of 8, dx must exceed 32 and also be more than twice dy. dx 40 with dy
        // 15 counts (40 > 30); with dy 25 it does not (40 < 50). Leftward moves give a negative dx
        // and never count.
        if (dx > 4 * touchSlop && dx > 2 * dy) {
            consumed = true
        }
        // Returns true only on the move that consumes the gesture. Every later call stops at the
        // check above, because consumed stays true.
        return consumed
    }
}
