/*
 * Extends the native session as a video creative and adds media events for playback progress and
 * player state. Call loadVideo before trackImpression so that loaded carries the VAST properties,
 * and call startMedia before the quartile calls. Each call logs exceptions and returns null rather
 * than throwing. After finish2, the media calls do nothing and return null.
 */
package app.ads.omid

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.media.MediaEvents
import com.iab.omid.library.flipboard.adsession.media.PlayerState
import com.iab.omid.library.flipboard.adsession.media.Position
import com.iab.omid.library.flipboard.adsession.media.VastProperties
import flipboard.model.VendorVerification

class VideoAdSession private constructor(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>) : NativeAdSession(nativeAdView, adContext,scripts, true) {
  /**
   * Created during construction, so if creation fails, the factory catches the exception, logs it
   * and returns null.
   */
  private var mediaEvents : MediaEvents? = MediaEvents.createMediaEvents(getAdSession())

  /**
   * Marks the ad as loaded with non-skippable, standalone VAST properties. Later calls return
   * null, and the shared flag stops trackImpression from signalling loaded a second time.
   */
  fun loadVideo(autoPlay: Boolean) = try {
    if (!isAdEventsLoaded()) {
      val vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(autoPlay, Position.STANDALONE)
      adEvents.loaded(vastProperties)
      setAdEventsLoaded(true)
    } else null
  } catch (e : Exception) { OmidManager.logger(e, null); null }

  /**
   * The duration is the length of the media. The volume is expected from 0 to 1, as
   * getDeviceVolume returns.
   */
  fun startMedia(duration : Float, volume : Float) = try { mediaEvents?.start(duration, volume) } catch (e : Exception) { OmidManager.logger(e, null); null }
  fun firstQuartile() = try { mediaEvents?.firstQuartile() } catch (e : Exception) { OmidManager.logger(e, null); null }
  fun midpoint() = try { mediaEvents?.midpoint() } catch (e : Exception) { OmidManager.logger(e, null); null }
  fun thirdQuartile() = try { mediaEvents?.thirdQuartile() } catch (e : Exception) { OmidManager.logger(e, null); null }
  fun complete() = try { mediaEvents?.complete() } catch (e : Exception) { OmidManager.logger(e, null); null }
  fun pause() = try { mediaEvents?.pause() } catch (e : Exception) { OmidManager.logger(e, null); null }
  fun resume() = try { mediaEvents?.resume() } catch (e : Exception) { OmidManager.logger(e, null); null }
  fun expand() = try { mediaEvents?.playerStateChange(PlayerState.EXPANDED) } catch (e : Exception) { OmidManager.logger(e, null); null }
  fun collapse() = try { mediaEvents?.playerStateChange(PlayerState.COLLAPSED) } catch (e : Exception) { OmidManager.logger(e, null); null }

  /**
   * Drops the media events before finishing the session, so any later playback calls become
   * no-ops.
   */
  override fun finish2() = try {
    mediaEvents = null
    super.finish2()
  } catch (e : Exception) { OmidManager.logger(e, null); null }

  companion object Factory {
    fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>) : VideoAdSession? = try {
      if (OmidManager.isActive()) VideoAdSession(nativeAdView, adContext, scripts) else null
    } catch (e: Exception) {
      OmidManager.logger(e, null)
      null
    }
  }
}
