/*
 * Encodes text for form values and compresses bytes. deflate returns the output only after use has
 * closed the DeflaterOutputStream, which finishes the stream so that all compressed bytes are in
 * the buffer.
 */
package util

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.DeflaterOutputStream

object EncodingUtils {

    /** Form-encodes [value] in UTF-8. */
    @JvmStatic
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** Compresses [data] with zlib's deflate, as the "deflate" content encoding expects. */
    @JvmStatic
    fun deflate(data: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(data) } }.toByteArray()
}
