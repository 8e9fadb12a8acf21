/*
 * A callback for a screen that failed to load.
 */
package vc

/** A screen whose load failed: the user asks for it again. */
interface ActionListener {
    /**
     * Called when the user asks to load again.
     */
    fun onRetry()
}
