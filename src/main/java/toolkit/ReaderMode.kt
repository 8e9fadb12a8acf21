/*
 * Reads both flags from the shared preferences on every call, so a change to the settings takes
 * effect at once.
 */
package toolkit

import flipboard.service.FlipboardPrefs

/** The reader mode of article pages: on unless turned off in the settings; its hint shows until it is used. */
object ReaderMode {
    @JvmStatic
    fun isEnabled(): Boolean = FlipboardPrefs.getPreferences().getBoolean("pref_key_reader_mode", true)

    /** The hint shows until the reader view was visited once. */
    @JvmStatic
    fun shouldShowHint(): Boolean = !FlipboardPrefs.getPreferences().getBoolean("reader_view_visited", false)
}
