/*
 * Gives every caller the manager's one SharedPreferences store, read through
 * FlipboardManager.instance on each access rather than held here.
 */
package flipboard.service

import android.content.SharedPreferences

/** The app's settings: one store, the "flipboard_settings" preferences of the manager. */
object FlipboardPrefs {

    @JvmStatic
    fun getPreferences(): SharedPreferences = FlipboardManager.instance.sharedPreferences
}

/** The app's settings, under the short name some callers use. */
val prefs: SharedPreferences get() = FlipboardPrefs.getPreferences()
