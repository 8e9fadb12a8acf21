/*
 * An OkHttp interceptor that records each request's URL before passing the request on, keeping
 * only the 500 most recent.
 */
package flipboard.io

import flipboard.model.RequestLogEntry
import okhttp3.Interceptor
import okhttp3.Response

/** Keeps the latest requests the app's HTTP client made, newest first, for issue reports. */
object RequestLogs : Interceptor {
    private const val MAX_ENTRIES = 500
    private val entries = ArrayDeque<RequestLogEntry>()

    override fun intercept(chain: Interceptor.Chain): Response {
        // Locked because requests pass through on several threads; recentRequests copies the deque
        // under the same lock.
        synchronized(entries) {
            entries.addFirst(RequestLogEntry(chain.request().url.toString()))
            if (entries.size > MAX_ENTRIES) entries.removeLast()
        }
        return chain.proceed(chain.request())
    }

    @JvmStatic
    fun recentRequests(): List<RequestLogEntry> = synchronized(entries) { entries.toList() }
}
