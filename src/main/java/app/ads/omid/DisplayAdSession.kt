/*
 * Builds a measurement session for an HTML ad shown in a WebView. create returns null when
 * measurement is inactive, or logs and returns null when session setup throws.
 */
package app.ads.omid

import android.webkit.WebView
import com.iab.omid.library.flipboard.adsession.AdSession

class DisplayAdSession private constructor(adWebView : WebView) : AdSessionWrapper() {
  private val adSession : AdSession = OmidManager.createHtmlAdSession(adWebView)
  override fun getAdSession(): AdSession = adSession

  companion object Factory {
    fun create(adWebView : WebView) : DisplayAdSession? = try {
      if (OmidManager.isActive()) DisplayAdSession(adWebView) else null
    } catch (e: Exception) {
      OmidManager.logger(e, null)
      null
    }
  }
}
