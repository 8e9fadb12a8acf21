/*
 * Static helpers, each marked JvmStatic for Java callers, that keep no state of their own. They
 * read the app's settings and manager, or act on the views and contexts they are given. Most wrap
 * a platform call with the app's defaults, such as the main logger, JPEG output or fixed snackbar
 * lengths.
 */
package app.ads

import android.graphics.Bitmap
import android.view.View
import java.io.File
import java.io.FileOutputStream
import com.google.android.material.snackbar.Snackbar
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import platform.ContextLocalizer
import app.res.R
import flipboard.model.ConfigService

object DebugLog {

    /** Whether the app runs in a locale of its own choosing rather than the system's. */
    @JvmStatic
    fun isUsingOwnLocale(): Boolean = FlipboardPrefs.getPreferences().getString(ContextLocalizer.LOCALE_KEY, null) != null

    /** Empties the download and image caches. */
    @JvmStatic
    fun clearCache() {
        // Both image caches are cleared, disk and memory, so neither can show a stale image
        // afterwards.
        UrlCache.clearCache()
        ImageManager.clearDiskCache()
        ImageManager.clearMemoryCache()
    }

    /** Shows [view] or makes it GONE; [animate] fades it as it changes. */
    @JvmStatic
    fun setVisible(view: android.view.View, visible: Boolean, animate: Boolean) {
        val visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
        // Nothing happens when the view already has the target visibility, so a repeated call
        // never restarts the fade.
        if (view.visibility == visibility) return
        view.visibility = visibility
        // Only a view being shown fades in, starting fully transparent; hiding takes effect at
        // once.
        if (animate && visible) {
            view.alpha = 0f
            view.animate().alpha(1f)
        }
    }

    /** Notes a step of the app in the main log. */
    @JvmStatic
    fun trace(step: String) = FlipLogger.MAIN.debug("%s", step)

    /** Writes [bitmap] into [file] as a JPEG; a failure is logged. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, file: File) {
        try {
            // use closes the stream even when compress throws; 90 is the JPEG quality on
            // compress's 0 to 100 scale.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: java.io.IOException) {
            // Only IO errors are caught and logged; any other exception reaches the caller.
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
    /** Shows [text] in a short toast from [view]; a [gravity] of -1 keeps the toast's default place. */
    @JvmStatic
    fun toast(view: android.view.View, text: CharSequence, gravity: Int) {
        // The length is always LENGTH_SHORT; only the gravity can be chosen.
        val toast = android.widget.Toast.makeText(view.context, text, android.widget.Toast.LENGTH_SHORT)
        // The offsets are always 0, so the toast sits exactly where the gravity puts it.
        if (gravity != -1) toast.setGravity(gravity, 0, 0)
        toast.show()
    }

    /**
     * The text is read from the given context, not from the view's.
     */
    @JvmStatic
    fun toastRes(view: android.view.View, context: android.content.Context, textRes: Int, gravity: Int) = toast(view, context.getString(textRes), gravity)

    /** A short stable digest of [value] (the hex of its hash), for logs that must not carry the value itself. */
    @JvmStatic
    fun hashOf(value: String?): String? = value?.let { Integer.toHexString(it.hashCode()) }

    /**
     * The file path behind [uri]: its path for a file URI, the data column the provider reports
     * for a content URI, else null.
     */
    @JvmStatic
    fun getPathFromUri(uri: android.net.Uri, context: android.content.Context): String? {
        // The scheme is matched ignoring case, so "FILE" counts as "file".
        if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path
        // A scheme other than file or content has no path to report.
        if (!"content".equals(uri.scheme, ignoreCase = true)) return null
        return try {
            // Asks the provider for the _data column only. A null cursor gives null, and use
            // closes the cursor after reading.
            context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex("_data")
                // A provider may not offer the column, and the cursor may be empty; either case
                // gives null.
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        } catch (e: Exception) {
            // Any failure of the query, such as a denied permission, gives null instead of an
            // exception.
            null
        }
    }

    /** Logs the creation of [magazine] from [navFrom]. */
    @JvmStatic
    fun logMagazineCreated(magazine: flipboard.model.Magazine, navFrom: String?) {
        // The event carries the short id from extractMagazineId rather than the full remote id.
        flipboard.toolbox.usage.UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.create, flipboard.toolbox.usage.UsageEvent.EventCategory.magazine)
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.magazine_id, extractMagazineId(magazine.remoteid))
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.magazine_name, magazine.title)
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /** The magazine's own id: the last part of its remote id ("flipboard/magazine%2F12" gives "12"). */
    @JvmStatic
    fun extractMagazineId(remoteId: String?): String? = remoteId?.let { android.net.Uri.decode(it).substringAfterLast('/') }
    /** The user agent the app sends: the system's [defaultUserAgent] with the app's name and version. */
    @JvmStatic
    fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String =
        "$defaultUserAgent Flipboard/${FlipboardManager.instance.appVersionName}"

    /** Shows [text] in a snackbar at the bottom of the screen [view] is on. */
    @JvmStatic
    fun showSnackbar(view: View, text: CharSequence, duration: Int) {
        // Snackbar.make searches up from the view for a parent to show in, so any view on the
        // screen will do.
        Snackbar.make(view, text, duration).show()
    }

    /** Shows the text of [messageRes] in a snackbar on [anchor] for [duration] (a Snackbar length; -1 is short). */
    @JvmStatic
    fun showMessage(anchor: android.view.View, activity: android.app.Activity, messageRes: Int, duration: Int) {
        // The message is read with getText, so styled text keeps its spans.
        com.google.android.material.snackbar.Snackbar.make(anchor, activity.getText(messageRes), duration).show()
    }

    /** Shows the text of [messageRes] in a snackbar on [anchor] with the action [actionRes], which runs [onAction]. */
    @JvmStatic
    fun showSnackbarWithAction(anchor: android.view.View, activity: android.app.Activity, messageRes: Int, actionRes: Int, onAction: (android.view.View?) -> Unit) {
        // The action snackbar always lasts LENGTH_LONG, which leaves time to tap it; the tapped
        // view is passed to onAction.
        com.google.android.material.snackbar.Snackbar.make(anchor, activity.getText(messageRes), com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
            .setAction(actionRes) { onAction(it) }.show()
    }
}
