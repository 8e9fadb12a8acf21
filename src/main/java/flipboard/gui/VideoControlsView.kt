/*
 * Shows a video-control overlay that drives a MediaPlayerController: play/pause, seeking,
 * fullscreen, previous/next and an auto-next countdown. setupListeners() wires the buttons and
 * sets the seek bar max to 1000, which the progress math scales by. show() refreshes icons,
 * navigation and auto-next state, starts a 100 ms progress poll, fades in, and schedules an
 * auto-hide. hideControls() ends any countdown, stops polling and fades out. Seek bar progress and
 * secondary progress are fractions of the bar's max, taken from position/duration and from the
 * buffer percentage.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads.DurationFormatter
import app.ads.ImageManager
import app.ads.ViewContextUtils
import util.StringFormatter
import extensions.setTextOrGone
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import observers.ErrorHandler
import java.util.Locale
import java.util.concurrent.TimeUnit
import io.reactivex.android.schedulers.AndroidSchedulers
import app.res.AppIntegers
import app.res.AppStrings
import app.res.BackgroundResources
import app.res.IdRes
import app.res.ResourceIds
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class VideoControlsView(context: Context, val mediaPlayerController: MediaPlayerController) : ConstraintLayout(context) {

    /**
     * This is the view's only link to playback. formatTime reads durations and positions as
     * milliseconds.
     */
    interface MediaPlayerController {
        fun start()
        fun pause()
        fun seekTo(position: Int)
        fun resetPlayback()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun getBufferPercentage(): Int
        fun isPlaying(): Boolean
        fun isFullscreen(): Boolean
        fun enterFullscreen()
        fun exitFullscreen()
        fun getCurrentItem(): FeedItem?
        fun getNextItem(): FeedItem?
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun hasPlaylist(): Boolean
        fun next()
        fun previous()
    }

    private val playTimeView by ViewUtils.bindView<TextView>(this, IdRes.video_controls_play_time)
    private val seekBar by ViewUtils.bindView<SeekBar>(this, IdRes.video_controls_seek_bar)
    private val playButton by ViewUtils.bindView<ImageView>(this, IdRes.video_controls_play_button)
    private val durationView by ViewUtils.bindView<TextView>(this, IdRes.video_controls_duration)
    private val fullscreenButton by ViewUtils.bindView<ImageView>(this, IdRes.video_controls_fullscreen_button)
    private val nextButton by ViewUtils.bindView<ImageView>(this, IdRes.video_controls_next_button)
    private val previousButton by ViewUtils.bindView<ImageView>(this, IdRes.video_controls_previous_button)

    /**
     * setAutoNextVisible always shows exactly one of manualNextGroup and autoNextGroup.
     */
    private val manualNextGroup by ViewUtils.bindView<View>(this, IdRes.video_controls_manual_next_group)
    private val autoNextVideoTitleView by ViewUtils.bindView<TextView>(this, IdRes.video_controls_auto_next_title)
    private val autoNextVideoPublisher by ViewUtils.bindView<TextView>(this, IdRes.video_controls_auto_next_publisher)
    private val autoNextVideoDuration by ViewUtils.bindView<TextView>(this, IdRes.video_controls_auto_next_duration)
    private val autoNextVideoImageView by ViewUtils.bindView<FLMediaView>(this, IdRes.video_controls_auto_next_image)
    private val autoNextCountDownView by ViewUtils.bindView<TextView>(this, IdRes.video_controls_auto_next_count_down)
    private val autoNextCancelButton by ViewUtils.bindView<View>(this, IdRes.video_controls_auto_next_cancel_button)
    private val autoNextGroup by ViewUtils.bindView<View>(this, IdRes.video_controls_auto_next_group)
    private val autoNextButton by ViewUtils.bindView<View>(this, IdRes.video_controls_auto_next_button)

    /**
     * Holds the 100 ms progress poll while it runs, and null once stopped.
     */
    private var progressTimer: Disposable? = null
    /**
     * Starts at 0, so the first configuration change whose orientation differs from 0 refreshes
     * the fullscreen icon.
     */
    private var lastOrientation = 0
    /**
     * Holds the running auto-next countdown, and null when none runs. hideControls reads it to
     * decide whether a countdown is being cancelled.
     */
    private var countDownTimer: Disposable? = null
    /**
     * Set when the user cancels or the controls hide mid-countdown. It stops updateAutoNext from
     * starting another countdown until next/previous clears it.
     */
    private var autoNextCancelled = false

    /**
     * Kept as a single instance so show() can remove the pending hide before posting a new one.
     */
    private val hideControlsRunnable = Runnable { hideControls() }

    init {
        LayoutInflater.from(context).inflate(ResourceIds.video_controls, this)

        setBackgroundResource(BackgroundResources.video_controls_background)
        // Starts hidden. Only the end of show()'s fade-in sets VISIBLE.
        visibility = View.GONE
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        // Progress at the start of a drag, compared when the drag ends.
        private var lastProgress = 0

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Progress set by updateProgress is not from the user, so polling never triggers a
            // seek.
            if (!fromUser) return
            val duration = mediaPlayerController.getDuration()
            // Maps the 0..max bar range onto milliseconds, e.g. duration 90000, progress 250, max
            // 1000 gives seekTo(22500). Multiplying first in Long keeps precision without
            // overflowing for very long durations.
            mediaPlayerController.seekTo((duration.toLong() * progress / seekBar.max).toInt())
        }

        // Polling stops during a drag so the timer does not move the thumb under the finger.
        override fun onStartTrackingTouch(bar: SeekBar) {
            lastProgress = seekBar.progress
            stopProgressTimer()
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Dragging backwards calls resetPlayback before the display is refreshed.
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.resetPlayback()
            }
            lastProgress = seekBar.progress
            updateProgress()
            updatePlayIcon()
            startProgressTimer()
        }
    }

    /**
     * Polling starts or stops along with playback, then the icon is refreshed to match the new
     * state.
     */
    private fun togglePlayback() {
        val mediaPlayerController = mediaPlayerController
        if (mediaPlayerController.isPlaying()) {
            stopProgressTimer()
            mediaPlayerController.pause()
        } else {
            startProgressTimer()
            mediaPlayerController.start()
        }
        updatePlayIcon()
    }

    /**
     * Updates only while playing, and only when the buffer has reached the play point. For
     * example, position 30000 of 60000 is 50 percent, so a buffer of 40 skips the update. The zero
     * check avoids dividing by zero.
     */
    private fun updateProgress() {
        val mediaPlayerController = mediaPlayerController
        if (mediaPlayerController.isPlaying()) {
            val currentPosition = mediaPlayerController.getCurrentPosition()
            val duration = mediaPlayerController.getDuration()
            if (duration != 0 && mediaPlayerController.getBufferPercentage() >= currentPosition * 100 / duration) {
                if (duration > 0) {
                    // With max 1000, position 30000 and duration 60000 give progress 500.
                    seekBar.progress = (seekBar.max.toLong() * currentPosition / duration).toInt()
                }
                // A buffer percentage of 80 with max 1000 gives secondary progress 800.
                seekBar.secondaryProgress = mediaPlayerController.getBufferPercentage() * seekBar.max / 100
                playTimeView.text = formatTime(currentPosition)
            }
        }
    }

    /**
     * Formats milliseconds as H:MM:SS when an hour or more, otherwise MM:SS. For example, 3725000
     * gives 1:02:05 and 65000 gives 01:05.
     */
    private fun formatTime(time: Int): String {
        val timeMs = time.toLong()
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = timeMs / (1000 * 60) % 60
        val hours = timeMs / (1000 * 60 * 60)
        return if (hours > 0) java.util.Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString() else
            java.util.Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
    }

    private fun setAutoNextVisible(visible: Boolean) {
        autoNextGroup.visibility = if (visible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (visible) View.GONE else View.VISIBLE
    }

    /**
     * The next-item preview is filled whenever a next item exists. The countdown starts only when
     * playback sits exactly at the end and auto-next was not cancelled.
     */
    private fun updateAutoNext() {
        val mediaPlayerController = mediaPlayerController
        val hasNext = mediaPlayerController.hasNext()
        
        if (hasNext) {
            val nextItem = mediaPlayerController.getNextItem()
            if (nextItem != null) {
                autoNextVideoTitleView.setTextOrGone(nextItem.strippedTitle)
                autoNextVideoPublisher.setTextOrGone(nextItem.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrGone(DurationFormatter.format(nextItem.duration).toString())

                ImageManager.createRequestBuilder(context)
                        .setImage(nextItem.availableImage)
                        .intoMediaView(autoNextVideoImageView)
            }
        }

        if (!autoNextCancelled && hasNext && mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration()) {
            val countDownSeconds = AppConfig.getConfig().playerAutoPlayCountDownSeconds

            autoNextCountDownView.text = StringFormatter.format(ViewContextUtils.contextOf(this).getString(AppStrings.video_auto_next_count_down), countDownSeconds)
            // Any earlier countdown is disposed first, so only one runs at a time.
            countDownTimer?.dispose()
            // intervalRange emits 0 through countDownSeconds, the first tick at once and then one
            // per second. With 5, the text reads 5 down to 0 over five seconds, and then the
            // stream completes.
            countDownTimer = ViewContextUtils.bindToView(
                    Observable.intervalRange(0, countDownSeconds + 1, 0, 1, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread()), this)
                    .doOnNext { elapsedSeconds ->
                        autoNextCountDownView.text = StringFormatter.format(ViewContextUtils.contextOf(this).getString(AppStrings.video_auto_next_count_down), countDownSeconds - elapsedSeconds)
                    }
                    .doOnComplete {
                        // countDownTimer is cleared before hideControls, so that call does not
                        // treat the finished countdown as a cancel and set autoNextCancelled.
                        autoNextCancelled = false
                        mediaPlayerController.next()
                        countDownTimer = null
                        hideControls()
                    }
                    .subscribeWith(ErrorHandler())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    private fun updateFullscreenIcon() {
        val resId = if (mediaPlayerController.isFullscreen()) AppIntegers.ic_exit_fullscreen else AppIntegers.ic_fullscreen
        fullscreenButton.setImageResource(resId)
    }

    /**
     * With a playlist, both buttons show and are dimmed to 0.4 when unavailable. Without one, they
     * stay VISIBLE but fully transparent and unclickable.
     */
    private fun updateNavigationButtons() {
        if (mediaPlayerController.hasPlaylist()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE

            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener {
                    // Clears the cancel flag so the new item can offer its own countdown.
                    autoNextCancelled = false
                    mediaPlayerController.previous()
                    hideControls()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                // setOnClickListener marks a view clickable even when given null, so clickable is
                // cleared afterwards.
                previousButton.isClickable = false
            }

            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    mediaPlayerController.next()
                    hideControls()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0.0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false

            nextButton.alpha = 0.0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    /**
     * Disposing a running countdown here counts as a user cancel. The fade-out runs only from
     * VISIBLE and ends at INVISIBLE, not GONE. An IllegalArgumentException from the animation is
     * only logged.
     */
    fun hideControls() {
        countDownTimer?.let {
            it.dispose()
            autoNextCancelled = true
            countDownTimer = null
        }

        if (isControlsVisible()) {
            try {
                stopProgressTimer()
                animate()
                        .alpha(0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                visibility = View.INVISIBLE
                            }
                        })
            } catch (e: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    fun setupListeners() {
        playButton.setOnClickListener {
            togglePlayback()
            // show() after toggling refreshes the icons and restarts the auto-hide delay.
            show()
        }
        seekBar.setOnSeekBarChangeListener(seekBarListener)
        seekBar.max = 1000
        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen()) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            updateFullscreenIcon()
        }
        autoNextCancelButton.setOnClickListener {
            // Marks the cancel so a later show() does not restart the countdown at the end of
            // playback.
            autoNextCancelled = true
            countDownTimer?.dispose()
            countDownTimer = null
            setAutoNextVisible(false)
        }
        // Skips to the next item at once instead of waiting for the countdown.
        autoNextButton.setOnClickListener {
            countDownTimer?.dispose()
            countDownTimer = null
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.next()
                autoNextCancelled = false
            }
            hideControls()
        }
    }

    /**
     * Visibility changes only when an animation ends, so during a fade-in from hidden this returns
     * false.
     */
    fun isControlsVisible(): Boolean {
        return visibility == VISIBLE
    }

    fun show() {
        durationView.text = formatTime(mediaPlayerController.getDuration())
        updatePlayIcon()
        updateNavigationButtons()
        updateAutoNext()

        // Refreshes state, starts polling, fades in, then replaces any pending hide.
        startProgressTimer()
        animate()
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.VISIBLE
                    }
                })
        removeCallbacks(hideControlsRunnable)
        // Auto-hides only if more than 3 s remain. For example, duration 60000 at position 58000
        // leaves 2000, so the controls stay up near the end.
        if (mediaPlayerController.getDuration() - mediaPlayerController.getCurrentPosition() > 3000) {
            postDelayed(hideControlsRunnable, 3000)
        }
    }

    private fun startProgressTimer() {
        // Polls updateProgress() every 100 ms; a timer already running is stopped first, so only
        // one polls at a time.
        stopProgressTimer()
        progressTimer = Flowable.interval(100, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    updateProgress()
                }
    }

    /**
     * Setting the field to null makes repeated stops harmless and lets startProgressTimer check
     * for a running timer.
     */
    private fun stopProgressTimer() {
        progressTimer?.let {
            it.dispose()
            progressTimer = null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only a real orientation change refreshes the fullscreen icon.
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenIcon()
            lastOrientation = newConfig.orientation
        }
    }

    override fun onDetachedFromWindow() {
        // Polling stops when the view leaves the window.
        stopProgressTimer()
        super.onDetachedFromWindow()
    }

    fun updatePlayIcon() {
        // Shows pause while playing, replay when the position equals the duration, and play
        // otherwise.
        val id = when {
            mediaPlayerController.isPlaying() -> AppIntegers.ic_pause
            mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration() -> AppIntegers.ic_replay
            else -> AppIntegers.ic_play
        }
        playButton.setImageResource(id)
    }
}
