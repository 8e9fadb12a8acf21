/*
 * A web view that carries its item and page client; the scheme set lists links meant for other
 * apps.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The app's web view. */
open class FLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    companion object {
        /** Schemes a web page can link to that only another app opens. */
        val schemes = setOf("market", "tel", "sms")
    }

    // Set by the article detail view (mags)
    /** The item whose page this is. */
    @JvmField
    var item: flipboard.model.ValidClickableItem<*>? = null

    /** The page's client; setting it makes it the view's web view client. */
    var flWebViewClient: toolkit.FLWebViewClient? = null
        set(value) {
            field = value
            // A null client is stored, but the view keeps its current web view client.
            value?.let { webViewClient = it }
        }
}
