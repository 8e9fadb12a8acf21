/*
 * Decides whether the user counts as happy, using crash history, detail views since the last
 * crash, locale and recent launches. All of these are kept in shared preferences. recordAppLaunch,
 * recordCrash and incrementDetailViews update those values, and isHappyUser checks them against
 * AppConfig thresholds. A separate in-memory just-launched flag is raised with setFlag and read
 * once with consumeFlag.
 */
package app.ads

import android.annotation.SuppressLint
import android.text.format.DateUtils
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import util.ObservableUtils

object HappyUserTracker {
    /**
     * Read and written only through the synchronized setFlag and consumeFlag.
     */
    private var justLaunched: Boolean = false

    @JvmStatic
    val isHappyUser: Boolean
        get() {
            val pref = FlipboardManager.instance.sharedPreferences
            val config = AppConfig.getConfig()

            // With no crash recorded, the first check stores now as the crash time, so the
            // days-since-crash clock starts from that call. Example: with a 7-day minimum, every
            // check in the first week returns false.
            var lastCrashTime = pref.getLong("happy_user_key_last_crash", 0)
            if (lastCrashTime == 0L) {
                lastCrashTime = System.currentTimeMillis()
                FlipboardManager.instance.sharedPreferences.edit().putLong("happy_user_key_last_crash", lastCrashTime).apply()
            }

            val timeSinceLastCrash = System.currentTimeMillis() - lastCrashTime

            // All four conditions must hold; a threshold of 0 makes its own condition always pass.
            return (timeSinceLastCrash >= config.happyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS
                    && pref.getInt("happy_user_key_detail_views_since_last_crash", 0) >= config.happyUserMinimumDetailViewsSinceLastCrash
                    && (!config.happyUserHasOwnLocale || DebugLog.isUsingOwnLocale())
                    && countRecentLaunches() >= config.activeUserMinimumAppUsesLastPeriod)
        }

    private fun countRecentLaunches(): Int {
        val launchSet = ObservableUtils.getStringSet(FlipboardPrefs.getPreferences(), "active_user_key_app_launches")
        // Counts the stored entries as they are; entries older than the period are dropped only
        // when recordAppLaunch next runs.
        return launchSet?.size ?: 0
    }

    @JvmStatic
    fun recordAppLaunch() {
        val launchSet = ObservableUtils.getStringSet(FlipboardPrefs.getPreferences(), "active_user_key_app_launches")

        val config = AppConfig.getConfig()
        // Each entry must parse as a millisecond timestamp. Example: with a 3-day period and
        // launches 1 and 5 days ago, only the first survives and now is added, leaving 2 entries.
        val trimList = launchSet?.map { s -> java.lang.Long.valueOf(s) }
                ?.filter { t -> System.currentTimeMillis() - t < config.activeUserMinimumAppUsesPeriod * DateUtils.DAY_IN_MILLIS }
                ?.map { t -> java.lang.Long.toString(t) }
                ?.toMutableSet()
                ?: mutableSetOf()

        trimList.add(java.lang.Long.toString(System.currentTimeMillis()))
        FlipboardManager.instance.sharedPreferences
                .edit()
                .putStringSet("active_user_key_app_launches", trimList)
                .apply()
    }

    @SuppressLint("CommitPrefEdits")
    @JvmStatic
    fun recordCrash() {
        // commit writes synchronously. The crash time and the reset of the detail-view count are
        // saved in one edit, so both counters restart together.
        FlipboardManager.instance.sharedPreferences.edit()
                .putLong("happy_user_key_last_crash", System.currentTimeMillis())
                .remove("happy_user_key_detail_views_since_last_crash")
                .commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        FlipboardManager.instance.sharedPreferences.edit().putInt("happy_user_key_detail_views_since_last_crash",
                FlipboardManager.instance.sharedPreferences.getInt("happy_user_key_detail_views_since_last_crash", 0) + 1).apply()
    }

    @JvmStatic
    @Synchronized
    fun setFlag(isJustLaunched: Boolean) {
        justLaunched = isJustLaunched
    }

    @JvmStatic
    @Synchronized
    fun consumeFlag(): Boolean {
        // Returns the flag and clears it in one synchronized step, so one setFlag(true) yields
        // true only for the first caller.
        val flag = justLaunched
        justLaunched = false
        return flag
    }

    /** The rate-me prompt is due (the launch prompts raised the flag): [consumeFlag], as the flip view's pages ask it. */
    @JvmStatic
    fun shouldShow() = consumeFlag()
}
