package app.ads

import flipboard.service.FlipboardPrefs
import platform.ContextLocalizer

object DebugLog {

    /** Whether the app runs in a locale of its own choosing rather than the system's. */
    @JvmStatic
    fun isUsingOwnLocale(): Boolean = FlipboardPrefs.getPreferences().getString(ContextLocalizer.LOCALE_KEY, null) != null

    /** Empties the download and image caches. */
    @JvmStatic
    fun clearCache() {
        UrlCache.clearCache()
        ImageManager.clearDiskCache()
        ImageManager.clearMemoryCache()
    }

    /** Shows the text of [messageRes] in a snackbar on [anchor] for [duration] (a Snackbar length; -1 is short). */
    @JvmStatic
    fun showMessage(anchor: android.view.View, activity: android.app.Activity, messageRes: Int, duration: Int) {
        com.google.android.material.snackbar.Snackbar.make(anchor, activity.getText(messageRes), duration).show()
    }
}
