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
}
