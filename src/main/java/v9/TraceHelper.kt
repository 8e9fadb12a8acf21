/*
 * Starts a Firebase performance trace.
 */
package v9

import com.google.firebase.perf.metrics.Trace

/**
 * The caller owns the returned trace and must stop it; until then it keeps timing.
 */
object TraceHelper {
    /** A performance trace named [name], running from now until it is stopped. */
    fun start(name: String): Trace = Trace(name).also { it.start() }
}
