/*
 * Decodes URL-encoded query values as UTF-8; a "+" becomes a space.
 */
package util

import java.net.URLDecoder

object UrlUtils {
    /** A query parameter's value as it was before URL encoding; null stays null. */
    @JvmStatic
    fun decodeParam(value: String?): String? = value?.let { URLDecoder.decode(it, "UTF-8") }
}
