/*
 * Makes sure the manager exists for the current application, then records one app launch per call.
 */
package flipboard.service

import android.content.Context
import app.ads.HappyUserTracker

/** The app's session, started once per process by the application. */
object AppSession {

    /**
     * The core start-up has made the manager by now when it runs as the manifest's provider;
     * otherwise it is made here (also when the one there belongs to an earlier application, as
     * under a test host that starts a new application in the same process). Then the launch is
     * counted.
     */
    @JvmStatic
    fun start(context: Context) {
        // The manager keeps the application context it was made with, so an identity check tells
        // whether it belongs to this application; constructing one also sets instance.
        if (!FlipboardManager.isInitialized || FlipboardManager.instance.appContext !== context.applicationContext) {
            FlipboardManager(context.applicationContext)
        }
        HappyUserTracker.recordAppLaunch()
    }
}
