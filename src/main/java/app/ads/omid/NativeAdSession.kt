/*
 * Builds a measurement session for a native or video ad view with vendor verification scripts,
 * using OmidManager. The factory returns null when measurement is inactive, and it logs and
 * returns null when construction throws. The class is open so that the video session can extend it
 * with media events.
 */
package app.ads.omid

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.AdSession
import flipboard.model.VendorVerification

open class NativeAdSession(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideo: Boolean) : AdSessionWrapper() {
  private val adSession : AdSession = OmidManager.createNativeAdSession(nativeAdView, adContext, scripts, isVideo)
  override fun getAdSession(): AdSession = adSession

  companion object Factory {
    fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideo: Boolean = false) : NativeAdSession? = try {
      if (OmidManager.isActive()) NativeAdSession(nativeAdView, adContext, scripts, isVideo) else null
    } catch (e: Exception) {
      OmidManager.logger(e, null)
      null
    }
  }
}

/** The session factory, under the name the storyboard gives it. */
val NativeAdSession.Factory.factory: NativeAdSession.Factory get() = this
