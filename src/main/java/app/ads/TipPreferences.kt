package app.ads

import flipboard.service.FlipboardPrefs

/** Which one-time tips the user has already seen, kept in the settings. */
object TipPreferences {
    private fun key(tipId: String) = "tip_seen_$tipId"

    fun hasSeen(tipId: String): Boolean = FlipboardPrefs.getPreferences().getBoolean(key(tipId), false)

    fun setSeen(tipId: String, seen: Boolean) {
        FlipboardPrefs.getPreferences().edit().putBoolean(key(tipId), seen).apply()
    }
}
