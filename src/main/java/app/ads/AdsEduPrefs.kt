/*
 * Keeps each prompt's seen flag in the app's settings under its name with a prefix: "share" is
 * kept as "edu_seen_share".
 */
package app.ads

import flipboard.service.FlipboardPrefs

/** Which one-time education prompts (tooltips, sheets) the user has seen, by prompt name. */
object AdsEduPrefs {

    @JvmStatic
    fun setEduSeen(name: String, seen: Boolean) {
        FlipboardPrefs.getPreferences().edit().putBoolean("edu_seen_$name", seen).apply()
    }
}
