/*
 * Hosts an MRAID ad in a WebView that fills this frame. loadContent injects a stub window.mraid
 * script and a Java bridge; the ad's calls go from the stub through the bridge, are posted to the
 * main thread, and end in the public callbacks, which are null until the host sets them. Links are
 * filtered by supportedFeatures, and isExpanded keeps expand and close paired.
 */
package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an MRAID ad: its script runs in a web view next to a small `mraid` object, through which
 * the ad opens links, dials, texts, plays a video, or expands and closes itself. Each of those
 * reaches the app through the callbacks below.
 */
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** The device features an ad may use besides opening links. */
    enum class Feature { TEL, SMS }

    val webView = WebView(context)

    /**
     * A callback left null makes the matching ad request do nothing.
     */
    var mraidNativeFeatureOpenBrowser: ((String) -> Unit)? = null
    var mraidNativeFeatureCallTel: ((String) -> Unit)? = null
    var mraidNativeFeatureSendSms: ((String) -> Unit)? = null
    var mraidNativeFeaturePlayVideo: ((String) -> Unit)? = null
    var mraidViewLoaded: (() -> Unit)? = null
    var mraidViewExpanded: (() -> Unit)? = null
    var mraidViewClosed: (() -> Unit)? = null

    /**
     * Empty until setSupportedFeatures runs, so tel: and sms: links are dropped until then.
     */
    private var supportedFeatures: Set<Feature> = emptySet()
    private var isExpanded = false

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Sets the web view's user agent from the system's default one. */
    @SuppressLint("SetJavaScriptEnabled")
    fun setUserAgentFormatter(formatter: (String) -> String) {
        webView.settings.userAgentString = formatter(webView.settings.userAgentString ?: "")
    }

    fun setSupportedFeatures(features: Collection<Feature>) {
        // Copied into a set, so later changes to the caller's collection have no effect.
        supportedFeatures = features.toSet()
    }

    /**
     * Loads the ad's [script]. [openSdkPreembedded] ads bring the viewability SDK themselves, so it
     * isn't added here (this build has no SDK script to add).
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun loadContent(script: String, openSdkPreembedded: Boolean) {
        webView.settings.javaScriptEnabled = true
        // The name must match the mraidBridge calls in MRAID_JS; it is registered before the load
        // because WebView injects an interface only on the next page load.
        webView.addJavascriptInterface(Bridge(), "mraidBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                mraidViewLoaded?.invoke()
            }

            // Every navigation the page starts is cancelled here and handed to open, so the ad
            // never leaves its page inside the view.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                open(request.url.toString())
                return true
            }
        }
        // The stub goes in the head, ahead of the ad's markup, so window.mraid exists when the
        // ad's own script runs; margin 0 lets the ad fill the view.
        webView.loadDataWithBaseURL(null, "<html><head><script>$MRAID_JS</script></head><body style=\"margin:0\">$script</body></html>", "text/html", "utf-8", null)
    }

    /** Takes back an expanded ad; false when it wasn't expanded. */
    fun goBack(): Boolean {
        if (!isExpanded) return false
        // close is posted, so this returns true before mraidViewClosed runs.
        post { close() }
        return true
    }

    fun resume() {
        webView.onResume()
    }

    fun destroy() {
        webView.destroy()
    }

    private fun open(url: String) {
        // Example: "tel:123" calls back only if TEL is supported; without it the third branch
        // drops it rather than opening a browser.
        when {
            url.startsWith("tel:") && Feature.TEL in supportedFeatures -> mraidNativeFeatureCallTel?.invoke(url)
            url.startsWith("sms:") && Feature.SMS in supportedFeatures -> mraidNativeFeatureSendSms?.invoke(url)
            url.startsWith("tel:") || url.startsWith("sms:") -> Unit
            else -> mraidNativeFeatureOpenBrowser?.invoke(url)
        }
    }

    private fun close() {
        if (!isExpanded) return
        isExpanded = false
        mraidViewClosed?.invoke()
    }

    /** What the ad's `mraid` object calls; runs the callbacks on the main thread. */
    private inner class Bridge {
        /**
         * WebView calls these methods on its own background thread, hence each posts its work.
         */
        @JavascriptInterface
        fun open(url: String) {
            post { this@MraidView.open(url) }
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            post { mraidNativeFeaturePlayVideo?.invoke(url) }
        }

        @JavascriptInterface
        fun expand() {
            post {
                // A second expand before a close is ignored, so mraidViewExpanded fires once per
                // expansion.
                if (!isExpanded) {
                    isExpanded = true
                    mraidViewExpanded?.invoke()
                }
            }
        }

        @JavascriptInterface
        fun close() {
            post { this@MraidView.close() }
        }
    }

    private companion object {
        /**
         * The stub reports version 2.0, state default and always viewable; event listeners are
         * accepted but never called.
         */
        const val MRAID_JS = "window.mraid={getVersion:function(){return '2.0';},getState:function(){return 'default';}," +
            "isViewable:function(){return true;},addEventListener:function(){},removeEventListener:function(){}," +
            "open:function(u){mraidBridge.open(u);},playVideo:function(u){mraidBridge.playVideo(u);}," +
            "expand:function(){mraidBridge.expand();},close:function(){mraidBridge.close();}};"
    }
}
