/*
 * Opens web URLs in a Chrome Custom Tab and warms up the custom-tab browser when the app starts.
 */
package app.ads

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import flipboard.service.AppConfig

/** Opens web links in the browser's custom tabs. */
object WebLinkOpener {

    /** Warms up the browser that opens web links, where the device has one. */
    @JvmStatic
    fun initialize(application: Application) {
        // getPackageName returns null when no installed browser supports custom tabs, and then
        // nothing is warmed up.
        CustomTabsClient.getPackageName(application, null)?.let { CustomTabsClient.connectAndInitialize(application, it) }
    }

    /** Opens [url] in a custom tab; a null url opens nothing. */
    @JvmStatic
    fun openUrl(context: Context, url: String?) {
        // A null url returns here before any intent is built.
        url ?: return
        // A default-styled custom tab; the url is parsed without checks.
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }

    /** Opens the help pages ([navFrom] names the screen it is opened from). */
    @JvmStatic
    @JvmOverloads
    fun open(context: Context, navFrom: String? = null) {
        // The help URL comes from the app config. navFrom is not used.
        openUrl(context, AppConfig.getConfig().helpURLString)
    }
}
