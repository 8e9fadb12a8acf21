// Stand-in for the install-referral tracking SDK, which is not served: it only keeps the app id it
// was started with.
package tools

import android.app.Application

object ReferralTracker {
    var appId: String? = null
        private set

    @JvmStatic
    fun init(application: Application, appId: String) {
        this.appId = appId
    }
}
