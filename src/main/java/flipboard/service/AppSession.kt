package flipboard.service

import android.content.Context
import app.ads.HappyUserTracker

/** The app's session, started once per process by the application. */
object AppSession {

    /**
     * The core start-up has made the manager by now when it runs as the manifest's provider;
     * otherwise it is made here. Then the launch is counted.
     */
    @JvmStatic
    fun start(context: Context) {
        if (!FlipboardManager.isInitialized) {
            FlipboardManager(context.applicationContext)
        }
        HappyUserTracker.recordAppLaunch()
    }
}
