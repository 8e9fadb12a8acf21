/*
 * Null gives null, and a string without a URI scheme, such as "/sdcard/a.jpg", comes back as it
 * is. Otherwise the URI's looked-up path is returned, or the string itself when the lookup gives
 * null.
 */
package helpers

import android.content.Context
import android.net.Uri
import app.ads.DebugLog

/** Local image files that are shared into the app. */
object ImageFiles {

    /** The file path of [path], which may also be a file or content URI; the path itself when it names no URI. */
    @JvmStatic
    fun resolvePath(context: Context, path: String?): String? {
        val uri = Uri.parse(path ?: return null)
        return if (uri.scheme == null) path else DebugLog.getPathFromUri(uri, context) ?: path
    }
}
