/*
 * Records, per tip id, whether the user has seen a tip, as booleans in the app preferences.
 */
package util

import flipboard.service.FlipboardPrefs

/** Which tips the user has seen, kept in the settings by tip id. */
object TooltipSettings {
    /**
     * The key is the tip id with a fixed prefix. An unseen tip reads false.
     */
    fun isSeen(tipId: String) = FlipboardPrefs.getPreferences().getBoolean("tooltip_seen_$tipId", false)

    fun setSeen(tipId: String, seen: Boolean) {
        // apply() writes later, but isSeen sees the value at once.
        FlipboardPrefs.getPreferences().edit().putBoolean("tooltip_seen_$tipId", seen).apply()
    }
}
