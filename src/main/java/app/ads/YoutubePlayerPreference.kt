/*
 * Reads the YouTube player choice from the app preferences.
 */
package app.ads

import flipboard.service.FlipboardPrefs

/** Which player opens YouTube videos: 1 the YouTube app, 2 the API player, anything else a web view. */
object YoutubePlayerPreference {
    const val KEY = "pref_key_youtube_player_mode"

    /**
     * The choice is stored as a string. A missing or non-numeric value reads as 0, which falls
     * under "anything else".
     */
    fun getPlayerMode(): Int = FlipboardPrefs.getPreferences().getString(KEY, null)?.toIntOrNull() ?: 0
}
