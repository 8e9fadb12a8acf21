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

    /** Shows [text] in a short toast from [view]; a [gravity] of -1 keeps the toast's default place. */
    @JvmStatic
    fun toast(view: android.view.View, text: CharSequence, gravity: Int) {
        val toast = android.widget.Toast.makeText(view.context, text, android.widget.Toast.LENGTH_SHORT)
        if (gravity != -1) toast.setGravity(gravity, 0, 0)
        toast.show()
    }

    @JvmStatic
    fun toastRes(view: android.view.View, context: android.content.Context, textRes: Int, gravity: Int) = toast(view, context.getString(textRes), gravity)

    /** A short stable digest of [value] (the hex of its hash), for logs that must not carry the value itself. */
    @JvmStatic
    fun hashOf(value: String?): String? = value?.let { Integer.toHexString(it.hashCode()) }
}
