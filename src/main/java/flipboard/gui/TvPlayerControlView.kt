/*
 * Drives an ExoPlayer control overlay for video, passing every playback, playlist and fullscreen
 * action to a PlaybackController. That controller must be assigned to mediaPlayerController before
 * show() or any click, because the property is lateinit. Each show() first refreshes the play,
 * fullscreen and previous/next buttons from the controller. It then decides between the auto-next
 * panel and the manual buttons, and finally sets the hide timeout. When playback sits at its end,
 * a next item exists and the user hasn't cancelled, a per-second RxJava countdown runs and plays
 * the next item when it completes. countDownSubscription and autoNextCancelled are shared by the
 * cancel, next, previous, auto-next and hide paths, and their order of updates decides whether the
 * countdown restarts.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerControlView
import app.ads.DurationFormatter
import app.ads.ImageManager
import app.ads.ViewContextUtils
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import app.res.AppIntegers
import app.res.AppStrings
import app.res.IdRes
import observers.ErrorHandler
import util.ObservableUtils
import util.StringFormatter
import flipboard.gui.ViewUtils.bindView as bind

class TvPlayerControlView(context: Context, attrs: AttributeSet) : PlayerControlView(context, attrs) {
    /**
     * Starts at 0, which is Configuration.ORIENTATION_UNDEFINED, so the first configuration change
     * that carries a real orientation always refreshes the fullscreen icon.
     */
    private var lastOrientation: Int = 0
    lateinit var mediaPlayerController: TvPlayerControlView.PlaybackController
    /**
     * Receives true at the end of show() and false at the end of hide().
     */
    var showHideCallback: ((Boolean) -> Unit)? = null
    /**
     * Non-null only while a countdown is running; the cancel, completion, auto-next and hide paths
     * all clear it.
     */
    private var countDownSubscription: Disposable? = null
    /**
     * Once true, later show() calls skip the countdown. A manual next or previous, a tap on
     * auto-next that finds a next item, or a completed countdown resets it.
     */
    private var autoNextCancelled: Boolean = false

    private val playButton: ImageView by bind(this, IdRes.play_button)
    private val fullscreenButton: ImageView by bind(this, IdRes.fullscreen_button)

    private val nextButton: ImageView by bind(this, IdRes.next_button)
    private val previousButton: ImageView by bind(this, IdRes.previous_button)
    private val manualNextGroup: View by bind(this, IdRes.manual_next_group)

    private val autoNextVideoTitleView: TextView by bind(this, IdRes.auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bind(this, IdRes.auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bind(this, IdRes.auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bind(this, IdRes.auto_next_video_image)
    private val autoNextCountDownView: TextView by bind(this, IdRes.auto_next_count_down)
    private val autoNextCancelButton: View by bind(this, IdRes.auto_next_cancel_button)
    private val autoNextGroup: View by bind(this, IdRes.auto_next_group)

    private val autoNextButton: View by bind(this, IdRes.auto_next_button)

    /**
     * Only these three listeners are fixed here; previous/next listeners are reattached on every
     * show() because they depend on the current playlist position.
     */
    init {
        this.fullscreenButton.setOnClickListener { view -> onFullscreenClick(view) }
        this.autoNextCancelButton.setOnClickListener { view -> onAutoNextCancelClick(view) }
        this.autoNextButton.setOnClickListener { view -> onAutoNextClick(view) }
    }

    /**
     * Toggles through the controller, then re-reads isFullscreen() so the icon matches the state
     * the controller actually reached.
     */
    private fun onFullscreenClick(view: View) {
        if (mediaPlayerController.isFullscreen()) {
            mediaPlayerController.exitFullscreen()
        } else {
            mediaPlayerController.enterFullscreen()
        }
        updateFullscreenButton()
    }

    /**
     * Marks the countdown as cancelled so the next show() at the end of the video keeps the manual
     * buttons instead of starting a new countdown.
     */
    private fun onAutoNextCancelClick(view: View) {
        autoNextCancelled = true
        countDownSubscription?.dispose()
        countDownSubscription = null
        setAutoNextVisible(false)
    }

    /**
     * The auto-next and manual-next groups are always shown exclusively of each other; the delayed
     * transition animates the swap.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.setVisibility(if (visible) View.VISIBLE else View.GONE)
        manualNextGroup.setVisibility(if (visible) View.GONE else View.VISIBLE)
    }

    /**
     * The next-item preview (title, publisher, duration, image) is filled whenever there is a next
     * item, but the countdown needs the exact end: position must equal duration. For example,
     * playerAutoPlayCountDownSeconds = 5 gives intervalRange(0, 6, 0, 1s), which emits 0 at once
     * and then 1..5 a second apart. The label reads 5, 4, 3, 2, 1, 0, and completion then calls
     * onCountDownFinished().
     */
    private fun updateAutoNext() {
        val hasNextItem = mediaPlayerController.hasNext()
        if (hasNextItem) {
            val nextItem = mediaPlayerController.getNextItem()
            if (nextItem != null) {
                ObservableUtils.setTextOrGone(autoNextVideoTitleView, nextItem.strippedTitle)
                ObservableUtils.setTextOrGone(autoNextVideoPublisher, nextItem.authorSectionLink?.title)
                ObservableUtils.setTextOrGone(autoNextVideoDuration, DurationFormatter.format(nextItem.duration).toString())

                val requestBuilder = ImageManager.createRequestBuilder(context).setImage(nextItem.availableImage)
                requestBuilder.intoMediaView(autoNextVideoImageView)
            }
        }
        if (!autoNextCancelled && hasNextItem && mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration()) {
            val countDownSeconds: Long = AppConfig.getConfig().playerAutoPlayCountDownSeconds
            // Sets the full count before the first emission arrives, so the label is never blank.
            autoNextCountDownView.setText(StringFormatter.format(ViewContextUtils.resourcesOf(this).getString(AppStrings.auto_next_count_down_format), countDownSeconds))

            // A repeated show() at the end would otherwise run two timers that both call playNext.
            countDownSubscription?.dispose()
            val countDownObs: Observable<Long> =
                Observable.intervalRange(0, countDownSeconds + 1, 0, 1, TimeUnit.SECONDS)
            // Emissions are moved to the main thread because each one updates a TextView; errors
            // go to ErrorHandler.
            countDownSubscription = ViewContextUtils.bindToView(countDownObs.observeOn(AndroidSchedulers.mainThread()), this).doOnNext { aLong ->
                updateCountDown(
                    countDownSeconds,
                    aLong
                )
            }
                .doOnComplete { onCountDownFinished() }
                .subscribeWith(ErrorHandler())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    /**
     * Shows the remaining seconds, total minus elapsed; for total 5 and elapsed 2 it shows 3.
     */
    private fun updateCountDown(totalSeconds: Long, elapsedSeconds: Long) {
        autoNextCountDownView.setText(
            StringFormatter.format(
                ViewContextUtils.resourcesOf(this).getString(AppStrings.auto_next_count_down_format),
                totalSeconds - elapsedSeconds
            )
        )
    }

    /**
     * The subscription is nulled before hide() so hide() does not treat the finished countdown as
     * a cancel and set autoNextCancelled.
     */
    private fun onCountDownFinished() {
        autoNextCancelled = false
        mediaPlayerController.playNext(PlaybackStartMethodData.auto_next_countdown)
        countDownSubscription = null
        hide()
    }

    /**
     * Also forces the button visible, whatever visibility it had before.
     */
    private fun updateFullscreenButton() {
        val res = if (mediaPlayerController.isFullscreen()) {
            AppIntegers.fullscreen_exit
        } else {
            AppIntegers.fullscreen_enter
        }
        fullscreenButton.setImageResource(res)
        fullscreenButton.setVisibility(View.VISIBLE)
    }

    /**
     * At the very end (position equals duration) the button shows the replay icon; anywhere else
     * it shows the play/pause icon.
     */
    private fun updatePlayButton() {
        if (mediaPlayerController.getDuration() == mediaPlayerController.getCurrentPosition()) {
            playButton.setImageResource(AppIntegers.replay)
        } else {
            playButton.setImageResource(AppIntegers.play_pause)
        }
    }

    /**
     * Without a playlist, both buttons become fully transparent and unclickable. With one, a
     * direction that has no item is dimmed to 0.4 alpha and unclickable. Setting a listener again
     * makes the button clickable, since View.setOnClickListener does that.
     */
    private fun updateNavigationButtons() {
        if (mediaPlayerController.hasPlaylist()) {
            previousButton.setVisibility(View.VISIBLE)
            nextButton.setVisibility(View.VISIBLE)
            if (mediaPlayerController.hasPrevious()) {
                previousButton.setAlpha(1f)
                previousButton.setOnClickListener { view -> onPreviousClick(view) }
            } else {
                previousButton.setAlpha(0.4f)
                previousButton.setOnClickListener(null)
                previousButton.setClickable(false)
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.setAlpha(1f)
                nextButton.setOnClickListener { view -> onNextClick(view) }
            } else {
                nextButton.setAlpha(0.4f)
                nextButton.setOnClickListener(null)
                nextButton.setClickable(false)
            }
        } else {
            previousButton.setAlpha(0f)
            previousButton.setOnClickListener(null)
            previousButton.setClickable(false)
            nextButton.setAlpha(0f)
            nextButton.setOnClickListener(null)
            nextButton.setClickable(false)
        }
    }

    /**
     * Resets the cancel flag so the item now playing can auto-advance when it ends.
     */
    private fun onPreviousClick(view: View) {
        autoNextCancelled = false
        mediaPlayerController.playPrevious(PlaybackStartMethodData.manual_previous)
        hide()
    }

    private fun onNextClick(view: View) {
        autoNextCancelled = false
        mediaPlayerController.playNext(PlaybackStartMethodData.manual_next)
        hide()
    }

    /**
     * Disposes the countdown and nulls it before hide(), so tapping auto-next is not counted as a
     * cancel. The next item is played only if the controller still reports one.
     */
    private fun onAutoNextClick(view: View) {
        countDownSubscription?.dispose()
        countDownSubscription = null
        if (mediaPlayerController.hasNext()) {
            mediaPlayerController.playNext(PlaybackStartMethodData.auto_next_manual)
            autoNextCancelled = false
        }
        hide()
    }

    /**
     * Hiding during a countdown counts as a cancel: the timer stops, and autoNextCancelled keeps
     * the next show() from restarting it.
     */
    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        if (countDownSubscription != null) {
            countDownSubscription!!.dispose()
            autoNextCancelled = true
            countDownSubscription = null
        }
        super.hide()
        showHideCallback?.invoke(false)
    }

    /**
     * All state is refreshed before super.show() so the controls appear already current;
     * updateAutoNext may start the countdown, and updateShowTimeout needs the current position.
     */
    override fun show() {
        TransitionManager.beginDelayedTransition(this)
        updatePlayButton()
        updateFullscreenButton()
        updateNavigationButtons()
        updateAutoNext()
        updateShowTimeout()
        super.show()
        showHideCallback?.invoke(true)
    }

    /**
     * The fullscreen icon is refreshed only when the orientation actually differs from the last
     * one seen.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenButton()
            lastOrientation = newConfig.orientation
        }
    }

    /**
     * Example: duration 60000 and position 58000 leave 2000, so the timeout becomes -1 and the
     * controls stay up, which keeps the auto-next panel on screen through the end.
     */
    fun updateShowTimeout() {
        // Hide the controls after three seconds, unless less than three seconds of the video remain.
        if (mediaPlayerController.getDuration() - mediaPlayerController.getCurrentPosition() > 3000) {
            setShowTimeoutMs(3000)
        } else {
            setShowTimeoutMs(-1)
        }
    }

    /**
     * getDuration() and getCurrentPosition() are compared for equality to detect the end, and
     * their difference is checked against 3000 ms in updateShowTimeout.
     */
    interface PlaybackController {
        fun hasNext(): Boolean

        fun hasPrevious(): Boolean

        fun hasPlaylist(): Boolean

        fun playPrevious(method: PlaybackStartMethodData)

        fun playNext(method: PlaybackStartMethodData)

        fun play()

        fun pause()

        fun isPlaying(): Boolean

        fun getDuration(): Long

        fun getCurrentPosition(): Long

        fun getCurrentItem(): FeedItem?

        fun getNextItem(): FeedItem?

        fun isFullscreen(): Boolean

        fun enterFullscreen()

        fun exitFullscreen()
    }

    companion object
}
