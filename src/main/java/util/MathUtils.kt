package util

import java.io.Closeable
import java.io.File
import java.io.IOException

object MathUtils {

    /** Deletes [dir] with everything in it; null or missing deletes nothing. */
    @JvmStatic
    fun deleteDir(dir: File?) {
        dir?.deleteRecursively()
    }

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // nothing to do: the resource is given up either way
        }
    }
}
