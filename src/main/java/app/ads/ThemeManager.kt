/*
 * Stores the chosen theme mode and applies it through AppCompatDelegate's default night mode. Each
 * mode carries its pref key, its label string and the AppCompat night mode it maps to.
 */
package app.ads

import androidx.appcompat.app.AppCompatDelegate
import app.res.AppStrings
import flipboard.service.FlipboardPrefs

/** The app's light or dark theme, chosen in the settings and kept in the "theme_mode" pref. */
object ThemeManager {

    /**
     * requiresApi29 is true only for SYSTEM; nothing in this object reads it.
     */
    enum class Mode(val key: String, val displayNameResId: Int, val nightMode: Int, val requiresApi29: Boolean) {
        LIGHT("light", AppStrings.theme_light, AppCompatDelegate.MODE_NIGHT_NO, false),
        DARK("dark", AppStrings.theme_dark, AppCompatDelegate.MODE_NIGHT_YES, false),
        SYSTEM("system", AppStrings.theme_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true)
    }

    /** The mode chosen last; light until one is chosen. */
    @JvmStatic
    fun currentMode(): Mode {
        // A missing pref reads as null and matches no key.
        val key = FlipboardPrefs.getPreferences().getString("theme_mode", null)
        // An unknown or missing key falls back to LIGHT rather than failing.
        return Mode.values().find { it.key == key } ?: Mode.LIGHT
    }

    /** Keeps [mode] and applies it to every activity. */
    @JvmStatic
    fun setMode(mode: Mode) {
        // apply() writes the pref asynchronously, but currentMode reads the new value at once
        // through the same SharedPreferences.
        FlipboardPrefs.getPreferences().edit().putString("theme_mode", mode.key).apply()
        // AppCompat applies the new default night mode to its running activities, recreating them
        // where needed.
        AppCompatDelegate.setDefaultNightMode(mode.nightMode)
    }
}
