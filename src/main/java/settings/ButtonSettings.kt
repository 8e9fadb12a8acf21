/*
 * Holds the Button SDK settings in memory, refreshed from the shared preferences by load; the
 * getters return the last loaded values, so before load first runs they return the field defaults.
 */
package settings

import flipboard.service.FlipboardPrefs

/**
 * The settings the Button SDK runs with: whether links go through it, its app ids, and the
 * related feature values. [load] reads them from the app's settings at start; they are read again
 * once all activities are closed, so a change applies to the next session.
 */
object ButtonSettings {
    /**
     * Each field starts at the default that load falls back to for a missing key, so the values
     * agree before and after the first load.
     */
    private var enabled = true
    private var vastEnabled = true
    private var similarArticleDelaySeconds = 5L

    @JvmStatic
    fun load() {
        val prefs = FlipboardPrefs.getPreferences()
        enabled = prefs.getBoolean("button_enabled", true)
        vastEnabled = prefs.getBoolean("vast_enabled", true)
        similarArticleDelaySeconds = prefs.getLong("similar_article_delay_seconds", 5L)
    }

    @JvmStatic
    fun onAllActivitiesClosed() = load()

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    fun isVastEnabled(): Boolean = vastEnabled

    /** Seconds before similar articles are inserted after an item; negative disables them. */
    fun getSimilarArticleDelaySeconds(): Long = similarArticleDelaySeconds

    fun devAppId(): String = "BUTTON_DEV_APP_ID_PLACEHOLDER"

    fun releaseAppId(): String = "BUTTON_RELEASE_APP_ID_PLACEHOLDER"
}
