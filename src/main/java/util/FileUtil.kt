package util

import java.io.File
import java.net.URLConnection

/** Facts about files on the device. */
object FileUtil {

    /** The MIME type that the file's name tells (for example "text/plain" for a .txt), or null. */
    @JvmStatic
    fun getMimeType(file: File): String? = URLConnection.guessContentTypeFromName(file.name)
}
