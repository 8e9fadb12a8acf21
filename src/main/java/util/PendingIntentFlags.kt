/*
 * Adds the mutability flag Android needs to PendingIntent flags, based on the running SDK version.
 */
package util

import android.app.PendingIntent
import android.os.Build

/** Pending intent flags with the mutability flag that Android 12 and later require. */
object PendingIntentFlags {

    /** [flags] plus FLAG_MUTABLE or FLAG_IMMUTABLE; before Android 12 they are left as they are. */
    @JvmStatic
    fun withMutability(flags: Int, mutable: Boolean): Int = when {
        // Below Android 6 the flags are returned unchanged.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> flags
        // A mutable intent gets FLAG_MUTABLE only from Android 12 (S).
        mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
        // On Android 6 to 11 a mutable intent keeps its flags, while an immutable one gets
        // FLAG_IMMUTABLE from Android 6 on.
        mutable -> flags
        else -> flags or PendingIntent.FLAG_IMMUTABLE
    }
}
