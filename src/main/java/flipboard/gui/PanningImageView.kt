/*
 * Shows an image centre-cropped. While panning, the content scrolls sideways and back in an
 * endless twenty-second linear loop, and pan shifts it by a quarter of the pages' movement.
 * Panning stops on detach.
 */
package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import app.ads.ImageManager
import flipboard.model.Image

/**
 * The picture behind a storyboard's multi-page story: wider than the view, it slides slowly across
 * while panning, and follows the user's finger while the pages are turned.
 */
class PanningImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var animator: ValueAnimator? = null

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    fun setImage(image: Image?) {
        ImageManager.createRequestBuilder(context).setImage(image).centerCrop().into(this)
    }

    fun startPanning() {
        // A second call while running does nothing, so stopPanning must come first to restart at a
        // new width.
        if (animator != null) return
        // Example: an 800 px view slides 200 px out and back each loop. Before layout the width is
        // 0, so the range is at least 1.
        val range = (width / 4).coerceAtLeast(1)
        animator = ValueAnimator.ofInt(0, range, 0).apply {
            duration = PAN_DURATION_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            start()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    /** Moves the picture by [dx] pixels, as the pages moved. */
    fun pan(dx: Int) {
        // Integer division: a 10 px move scrolls 2, and moves under 4 px scroll nothing. While the
        // animator runs, its next frame sets the position again.
        scrollBy(dx / 4, 0)
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val PAN_DURATION_MS = 20_000L
    }
}
