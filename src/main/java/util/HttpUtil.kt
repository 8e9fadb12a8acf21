/*
 * Escapes a URL with Uri.encode so its reserved characters stay inside one query value.
 */
package util

import android.net.Uri

object HttpUtil {
    /** [url] escaped to stand as one query parameter value. */
    @JvmStatic
    fun escapeURL(url: String): String = Uri.encode(url)
}
