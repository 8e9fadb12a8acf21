/*
 * Formats times for display and gives the local wall clock in seconds.
 */
package app.ads

import java.util.TimeZone

object DurationFormatter {
    /** The wall-clock time here, as seconds since the epoch shifted by the local zone's offset. */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long {
        val now = System.currentTimeMillis()
        // getOffset(now) includes any daylight saving in force at that instant. In a zone two
        // hours ahead, 7,200,000 ms are added, which is 7,200 seconds after dividing.
        return (now + TimeZone.getDefault().getOffset(now)) / 1000
    }

    /** "5 minutes ago", or "5m" when [abbreviated], for a time in milliseconds ([formatRelativeTime]). */
    fun formatTimestamp(context: android.content.Context, timeMillis: Long, abbreviated: Boolean): CharSequence =
        (timeMillis / 1000).formatRelativeTime(context, abbreviated)

    /** A duration in seconds as mm:ss, or h:mm:ss from an hour on. */
    @JvmStatic
    fun format(durationSeconds: Int): String = android.text.format.DateUtils.formatElapsedTime(durationSeconds.toLong())
}
