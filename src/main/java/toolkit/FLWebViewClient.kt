/*
 * Sends links whose scheme is in FLWebView.schemes to an outside app by an ACTION_VIEW intent
 * instead of loading them. It also reports the back-forward list size once, after the first page
 * finishes, through setInitialHistorySize. Both open hooks do nothing here; subclasses override
 * them to use the history size and to close the screen.
 */
package toolkit

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import app.ads.FlipLogger
import flipboard.gui.FLWebView
import flipboard.model.FeedItem

/**
 * The web client of an article's page: links to other apps (store, phone, sms) go to those apps,
 * the history size of the first page is reported once, and the [NavigationListener] hears of a
 * return to the first page.
 */
open class FLWebViewClient(
    private val activity: Activity,
    private val sourceDomain: String?,
    private val feedItem: FeedItem?
) : WebViewClient() {

    /** Told when going back reaches the page the view started on. */
    interface NavigationListener {
        fun onBackToStart()
    }

    private var navigationListener: NavigationListener? = null

    /**
     * Set by the first onPageFinished, so later pages never report a history size again.
     */
    private var firstPageFinished = false

    fun setNavigationListener(listener: NavigationListener) {
        navigationListener = listener
    }

    /** The size of the history once the first page is shown. */
    open fun setInitialHistorySize(initialHistorySize: Int) {}

    /** Closes the page's screen, when its only page left for another app. */
    open fun finishActivity() {}

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (!firstPageFinished) {
            firstPageFinished = true
            // Counts the entries in the view's history at the moment the first page finishes.
            setInitialHistorySize(view.copyBackForwardList().size)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        // Returning false lets the web view load ordinary web links itself.
        if (uri.scheme !in FLWebView.schemes) return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // When no app takes the link, it is only logged, and the URL is still treated as
            // handled below.
            LOG.debug("no app for %s", url)
        }
        // A page that sent the user straight on to another app leaves nothing to show.
        if (view.copyBackForwardList().size == 0) finishActivity()
        // True tells the web view not to load the URL, whether or not an app opened it.
        return true
    }

    companion object {
        @JvmField
        val LOG = FlipLogger("webviewclient", false)
    }
}
