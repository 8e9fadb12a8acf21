// Stand-in for the analytics SDK's start-up: analytics services are not rebuilt, so nothing is
// sent; it only keeps whether it was started.
package platform

import android.content.Context

object AnalyticsInit {
    var isStarted = false
        private set

    fun init(context: Context) {
        isStarted = true
    }
}
