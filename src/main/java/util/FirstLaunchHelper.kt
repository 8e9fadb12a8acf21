/*
 * Stores the first-launch stage as one int in the app preferences.
 */
package util

import flipboard.service.FlipboardPrefs

/**
 * Where a new user is in the first launch, kept in the settings: 0 done or never started, 1 the
 * home screen not reached yet, 2 the new-user flow on the home carousel, 3 the home screen reached.
 */
object FirstLaunchHelper {
    /**
     * Returns 0 when nothing has been stored yet.
     */
    fun status() = FlipboardPrefs.getPreferences().getInt("first_launch_status", 0)

    fun setStatus(status: Int) {
        // apply() writes to disk later, but status() sees the new value at once.
        FlipboardPrefs.getPreferences().edit().putInt("first_launch_status", status).apply()
    }
}
