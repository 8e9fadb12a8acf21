package app.ads

import android.graphics.Bitmap
import android.view.View
import java.io.File
import java.io.FileOutputStream
import com.google.android.material.snackbar.Snackbar
import flipboard.service.FlipboardManager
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

    /** The user agent the app sends: the system's [defaultUserAgent] with the app's name and version. */
    @JvmStatic
    fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String =
        "$defaultUserAgent Flipboard/${FlipboardManager.instance.appVersionName}"

    /** Shows [text] in a snackbar at the bottom of the screen [view] is on. */
    @JvmStatic
    fun showSnackbar(view: View, text: CharSequence, duration: Int) {
        Snackbar.make(view, text, duration).show()
    }

    /** Writes [bitmap] to [file] as a JPEG. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
