/*
 * Puts a VideoView in a frame so the clip can be sized from the item's dimensions. Playback starts
 * on attach, or at once when autoplay is turned on while attached, and stops when the view leaves
 * the window. Each time the player is prepared, it loops and is silenced.
 */
package flipboard.gui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.VideoView

/**
 * A video that plays in place on a page (a cover's clip), muted and looping, at the size the item
 * gives; it plays once attached when autoplay is on.
 */
class FLFlippableVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val videoView = VideoView(context)
    private var autoPlay = false
    private var videoWidth = 0
    private var videoHeight = 0

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoView.setOnPreparedListener { player ->
            player.isLooping = true
            player.setVolume(0f, 0f)
        }
    }

    fun setVideoUrl(url: String?) {
        // A null URL leaves the current video in place.
        url?.let { videoView.setVideoURI(Uri.parse(it)) }
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        // If the view is not attached yet, playback waits for onAttachedToWindow.
        if (autoPlay && isAttachedToWindow) videoView.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoPlay) videoView.start()
    }

    override fun onDetachedFromWindow() {
        videoView.stopPlayback()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The video keeps its own proportions within the width offered.
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Example: a width of 1080 for a 1920 by 1080 video gives 1080 * 1080 / 1920 = 607
            // with integer division. Under an at-most limit of 500 the height is 500; with no
            // limit it stays 607. An exact height from the parent, or an unknown video size,
            // leaves measuring as usual.
            val height = width * videoHeight / videoWidth
            val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
            val spec = MeasureSpec.makeMeasureSpec(if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) minOf(height, maxHeight) else height, MeasureSpec.EXACTLY)
            super.onMeasure(widthMeasureSpec, spec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
