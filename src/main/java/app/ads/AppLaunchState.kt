/*
 * Reads the first-launch code from the app's settings; an install that never stored one reads as
 * 0.
 */
package app.ads

import flipboard.service.FlipboardPrefs

/**
 * The first-launch state of the install, kept in the settings: 0 before first launch, then the
 * codes the first-launch flow sets (1, 2, 3; 3 once it is over).
 */
object AppLaunchState {

    @JvmStatic
    fun getState(): Int = FlipboardPrefs.getPreferences().getInt("first_launch_state", 0)
}
