/*
 * Plays a Movie. Each draw picks the frame from the time since start, scales it into the bounds,
 * and requests another draw while running.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/** Plays a decoded GIF [movie], scaled to the drawable's bounds. */
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {
    private var startTime = 0L
    private var running = false

    override fun draw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // The start time is taken on the first draw after start; 0 means not set yet.
        if (running && startTime == 0L) startTime = now
        val duration = movie.duration()
        // Example: a 1000 ms movie drawn 2500 ms after start shows its 500 ms frame. When stopped,
        // or with no duration, the first frame shows.
        movie.setTime(if (running && duration > 0) ((now - startTime) % duration).toInt() else 0)
        val bounds = bounds
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        if (movie.width() > 0 && movie.height() > 0) {
            // Stretches each axis: a 100 by 100 movie in 200 by 100 bounds is drawn twice as wide.
            canvas.scale(bounds.width().toFloat() / movie.width(), bounds.height().toFloat() / movie.height())
        }
        movie.draw(canvas, 0f, 0f)
        canvas.restore()
        if (running) invalidateSelf()
    }

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun start() {
        running = true
        startTime = 0L
        invalidateSelf()
    }

    override fun stop() {
        running = false
    }

    override fun isRunning(): Boolean = running
}
