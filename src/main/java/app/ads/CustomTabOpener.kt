/*
 * Opens links in a browser's custom tab when one is installed, and hands them to the caller's
 * fallback otherwise.
 */
package app.ads

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import flipboard.activities.FlipboardActivity

/** Opens a page in a custom tab of a browser that offers them, else through [fallback]. */
object CustomTabOpener {

    /**
     * [itemLink] is the app's own link to the item, sent as the referrer of the page; when no
     * browser offers custom tabs, [fallback] gets the page to open in the app instead.
     */
    fun openCustomTab(activity: FlipboardActivity, customTabsIntent: CustomTabsIntent, uri: Uri, itemLink: String?, fallback: (Context, Uri) -> Unit) {
        val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        // Asks the package manager for any service that handles the custom tabs connection. When
        // none is found, no browser can show the tab, so the fallback opens the page.
        if (activity.packageManager.queryIntentServices(serviceIntent, 0).isEmpty()) {
            fallback(activity, uri)
            return
        }
        // The referrer is put on the intent held by customTabsIntent, so it stays there for any
        // later launch of the same object.
        itemLink?.let { customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(it)) }
        try {
            customTabsIntent.launchUrl(activity, uri)
        } catch (e: ActivityNotFoundException) {
            fallback(activity, uri)
        }
    }
}
