/*
 * Plays a VAST ad in a VideoView inflated from the layout it is given. bind takes the first linear
 * creative and its first media file with a URL, and does nothing if either is missing. Once the
 * video is prepared, it logs the impression and starts a runnable that reports the percent played
 * every 250 ms. A tap logs the click and opens the click-through, and detaching cancels the
 * runnable and stops playback.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView
import app.ads2.AdHelper
import app.res.R
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.BriefingAdManager
import flipboard.service.Section

/**
 * Plays a VAST video ad over the list: the ad's first video file, its impression once it is ready
 * to play, its quartiles as it plays, and its click-through on a tap.
 */
class VastAdView(context: Context, layoutRes: Int) : FrameLayout(context), FloatingViewCoordinator.FloatingView {

    override val view: View get() = this

    private val videoView: VideoView
    /**
     * Passed to every trackQuartileProgress call, both from the updater and on completion. The
     * updater keeps rescheduling itself only until index 4 is set.
     */
    private val firedQuartiles = BooleanArray(5)
    /**
     * Kept so that onDetachedFromWindow can remove a pending run.
     */
    private var progressUpdater: Runnable? = null

    init {
        inflate(context, layoutRes, this)
        videoView = findViewById(R.id.vast_video)
    }

    fun bind(adManager: BriefingAdManager, section: Section, ad: Ad, autoPlay: Boolean) {
        val item = ad.item ?: return
        val linear = item.vast?.ad?.creatives?.firstNotNullOfOrNull { it.linear } ?: return
        val url = linear.mediaFiles?.firstOrNull { it.url != null }?.url ?: return
        val tracking = linear.trackingEvents?.tracking
        videoView.setOnPreparedListener {
            adManager.logImpression(ad, ad.impression_tracking_urls, AdManager.PlacementEvent.IMPRESSION)
            BriefingAdManager.markPersistentVideoSeen()
            val updater = object : Runnable {
                override fun run() {
                    val duration = videoView.duration
                    // The duration is not positive until it is known, and this check also keeps
                    // the division from being by zero.
                    if (duration > 0) {
                        // Multiplying as a Long before dividing avoids truncation and Int
                        // overflow. For example, 15000 ms of 60000 gives 1500000 / 60000 = 25.
                        val percent = (videoView.currentPosition * 100L / duration).toInt().coerceIn(0, 100)
                        AdHelper.trackQuartileProgress(item, percent, item.metricValues, null, duration / 1000f, context, tracking, firedQuartiles, true, true, true)
                    }
                    if (!firedQuartiles[4]) postDelayed(this, PROGRESS_INTERVAL_MS)
                }
            }
            progressUpdater = updater
            post(updater)
        }
        videoView.setOnCompletionListener {
            // Completion always reports 100, so the last quartile is sent even if a poll missed
            // the end.
            AdHelper.trackQuartileProgress(item, 100, item.metricValues, null, 0f, context, tracking, firedQuartiles, true, true, true)
        }
        videoView.setVideoURI(Uri.parse(url))
        // Without autoPlay the source is set but the video does not start here.
        if (autoPlay) videoView.start()
        setOnClickListener {
            AdManager.logClick(item.clickValue, linear.videoClicks?.clickTracking, ad, null, null, adManager.isFromBriefing)
            AdManager.openAdUrl(context as? Activity, section, ad, linear.videoClicks?.clickThrough)
        }
    }

    override fun onDetachedFromWindow() {
        progressUpdater?.let { removeCallbacks(it) }
        videoView.stopPlayback()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 250L
    }
}
