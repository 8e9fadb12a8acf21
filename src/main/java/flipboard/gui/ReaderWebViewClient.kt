/*
 * Sends a ReaderDocument to the page as JSON through its loadDocument script once loading
 * finishes, and posts every link the page tries to open to a shared event bus.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import bus.EventBus
import flipboard.model.ReaderDocument
import json.JsonUtils

class ReaderWebViewClient(private val context: Context) : WebViewClient() {
    /**
     * This must be assigned before the page finishes loading; reading it unassigned throws.
     */
    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        view.evaluateJavascript(
            "loadDocument(" + JsonUtils.toJson(readerDocument.payload?.document)
                    + ")",
            null
        )
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        events.post(UrlHolder(url))
        // Returning true keeps the WebView itself from navigating.
        return true
    }

    companion object {
        val events = EventBus<UrlHolder>()
    }
}
