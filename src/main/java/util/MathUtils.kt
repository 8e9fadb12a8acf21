/*
 * File and number helpers, exposed as static methods for Java callers.
 */
package util

import java.io.Closeable
import java.io.File
import java.io.IOException

object MathUtils {

    /** Deletes [dir] with everything in it; null or missing deletes nothing. */
    @JvmStatic
    fun deleteDir(dir: File?) {
        // The deletion result is ignored, so anything that could not be removed stays without any
        // error.
        dir?.deleteRecursively()
    }

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            // Only an IOException from close is swallowed. Other exceptions still reach the
            // caller.
            closeable?.close()
        } catch (e: IOException) {
            // nothing to do: the resource is given up either way
        }
    }

    /** [value] kept within [min]..[max]; where max is below min, min wins. */
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = Math.max(min, Math.min(value, max))

    /**
     * Same rule as the Int form. clamp(5f, 0f, 3f) gives 3f, and clamp(5f, 4f, 2f) gives 4f
     * because min is applied last.
     */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(value, max))

    /**
     * A null text counts as empty.
     */
    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()
}
