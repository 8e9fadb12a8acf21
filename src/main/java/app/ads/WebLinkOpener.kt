package app.ads

import android.app.Application
import androidx.browser.customtabs.CustomTabsClient

/** Opens web links in the browser's custom tabs. */
object WebLinkOpener {

    /** Warms up the browser that opens web links, where the device has one. */
    @JvmStatic
    fun initialize(application: Application) {
        CustomTabsClient.getPackageName(application, null)?.let { CustomTabsClient.connectAndInitialize(application, it) }
    }
}
