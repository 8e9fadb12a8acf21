/*
 * Wraps an Open Measurement ad session so that each call logs any exception through OmidManager's
 * logger and returns null instead of throwing. Subclasses supply the session, and the ad events
 * object is built lazily from that session on first use.
 */
package app.ads.omid

import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

sealed class AdSessionWrapper {
  protected val adEvents : AdEvents by lazy { AdEvents.createAdEvents(getAdSession()) }
  private var adEventsLoaded = false

  abstract fun getAdSession(): AdSession
  protected fun isAdEventsLoaded(): Boolean = adEventsLoaded
  protected fun setAdEventsLoaded(value: Boolean) {
    adEventsLoaded = value
  }

  open fun finish2() = try {  getAdSession().finish() } catch (e : Exception) { OmidManager.logger(e, null); null }
  fun start2() = try { getAdSession().start() } catch (e : Exception) { OmidManager.logger(e, null); null }
  /**
   * Signals loaded only once, before the first impression. Subclasses share this flag, so video
   * loading can mark it as done first.
   */
  fun trackImpression() = try {
    if (!isAdEventsLoaded()) {
      adEvents.loaded()
      adEventsLoaded = true
    }
    adEvents.impressionOccurred()
  } catch (e : Exception) { OmidManager.logger(e, null); null }
}
