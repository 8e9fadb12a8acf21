// Stand-in for the analytics SDK's event log: analytics services are not rebuilt, so nothing is
// sent; the events and the network URLs reported are only counted by name.
package platform

import android.os.Bundle

class Analytics {
    val eventCounts = HashMap<String, Int>()
    var networkUrlsSeen = 0
        private set

    @Synchronized
    fun logEvent(name: String, params: Bundle?) {
        eventCounts[name] = (eventCounts[name] ?: 0) + 1
    }

    @Synchronized
    fun trackNetworkUrl(url: String) {
        networkUrlsSeen++
    }
}
