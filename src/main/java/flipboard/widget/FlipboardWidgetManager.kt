/*
 * Keeps the widgets' update interval as milliseconds in the "flipboard_settings" shared
 * preferences. Constructing the class stores those preferences in the companion, so one instance
 * must exist before any companion call, or the lateinit prefs throws. Reads map the stored number
 * back to an UpdateInterval by exact match.
 */
package flipboard.widget

import android.content.Context
import android.content.SharedPreferences
import app.res.R

/** The home-screen widgets' settings: how often they fetch new items. Made once at start-up. */
class FlipboardWidgetManager(context: Context) {

    init {
        prefs = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
    }

    companion object {
        private const val KEY_UPDATE_INTERVAL = "pref_key_widget_update_interval_millis"
        private lateinit var prefs: SharedPreferences

        fun getPrefs(): SharedPreferences = prefs

        /** The stored interval; an unknown or missing value reads as [UpdateInterval.NEVER]. */
        fun getUpdateInterval(): UpdateInterval {
            val millis = prefs.getLong(KEY_UPDATE_INTERVAL, 0)
            // The match must be exact: a stored 1800000 reads as HALF_HOUR, and a missing key
            // reads as 0, which is NEVER.
            return UpdateInterval.values().firstOrNull { it.millis == millis } ?: UpdateInterval.NEVER
        }

        fun setUpdateInterval(updateInterval: UpdateInterval) {
            // apply updates the in-memory value at once and writes to disk in the background.
            prefs.edit().putLong(KEY_UPDATE_INTERVAL, updateInterval.millis).apply()
        }

        enum class UpdateInterval(val millis: Long, val displayNameResId: Int) {
            NEVER(0, R.string.widget_update_interval_never),
            HALF_HOUR(30 * 60 * 1000L, R.string.widget_update_interval_half_hour),
            HOUR(60 * 60 * 1000L, R.string.widget_update_interval_hour),
            FOUR_HOURS(4 * 60 * 60 * 1000L, R.string.widget_update_interval_four_hours)
        }
    }
}
