package app.ads

import java.util.TimeZone

object DurationFormatter {
    /** The wall-clock time here, as seconds since the epoch shifted by the local zone's offset. */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long {
        val now = System.currentTimeMillis()
        return (now + TimeZone.getDefault().getOffset(now)) / 1000
    }
}
