// Stand-in for the analytics SDK's event log: analytics services are not rebuilt, so nothing is
// sent; it keeps the events and network URLs reported in this run, in order.
package platform

import android.os.Bundle

object Analytics {
    val events: MutableList<Pair<String, Bundle?>> = java.util.Collections.synchronizedList(ArrayList())
    val networkUrls: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    fun trackNetworkUrl(url: String) {
        networkUrls.add(url)
    }
}
