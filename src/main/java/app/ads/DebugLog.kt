package app.ads

import flipboard.service.FlipboardPrefs

object DebugLog {

    /** Whether the app runs in a locale of its own choosing rather than the system's. */
    @JvmStatic
    fun isUsingOwnLocale(): Boolean = FlipboardPrefs.getPreferences().getString("locale_override", null) != null
}
