package app.ads

import flipboard.service.FlipboardPrefs
import platform.ContextLocalizer
import android.graphics.Bitmap
import app.res.R
import flipboard.model.ConfigService
import java.io.File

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

    /** Notes a step of the app in the main log. */
    @JvmStatic
    fun trace(step: String) = FlipLogger.MAIN.debug("%s", step)

    /** Writes [bitmap] into [file] as a JPEG; a failure is logged. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, file: File) {
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: java.io.IOException) {
            FlipLogger.MAIN.errorThrowable(e)
        }
    }

    /** The icons of an item's share, reply and like actions, the same for every service. */
    @JvmStatic
    fun getShareIcon(configService: ConfigService): Int = R.drawable.ic_share

    @JvmStatic
    fun getReplyIcon(configService: ConfigService): Int = R.drawable.ic_reply

    @JvmStatic
    fun getLikeIcon(configService: ConfigService, isLiked: Boolean): Int = R.drawable.ic_like
}
