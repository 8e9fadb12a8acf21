/*
 * Draws a schematic preview of a section page template: a gray background with each template area
 * as an inset colored rectangle numbered from 1. Area positions and sizes are multiplied by the
 * view's width and height, and the view sizes itself to the screen's aspect ratio in the given
 * orientation.
 */
package app.account

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import util.AppBundleUtils
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal class SectionTemplatePreview(
    context: Context,
    private val template: SectionPageTemplate,
    private val portrait: Boolean,
    private val available: Boolean
) : View(context) {
    private val paint = Paint().apply {
        textSize = 32 * resources.displayMetrics.density
        typeface = FlipboardManager.instance.defaultTypeface
        AppBundleUtils.configurePaint(context, this)
    }

    /**
     * Brightness runs 128 to 255 and channels cycle red, green, blue; for example i = 4 gives 4 /
     * 3 = 1, 1 * 60 % 128 = 60, plus 128 = 188, and 4 % 3 = 1, so green 188.
     */
    fun getColorForPosition(i: Int): Int {
        val g = i / 3 * 60 % 128 + 128
        return when (i % 3) {
            0 -> Color.rgb(g, 0, 0)
            1 -> Color.rgb(0, g, 0)
            else -> Color.rgb(0, 0, g)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        var i = 0
        for (area in template.getAreas(portrait)) {
            val x0 = area.getX(portrait) * w
            val y0 = area.getY(portrait) * h
            val x1 = x0 + area.getWidth(portrait) * w
            val y1 = y0 + area.getHeight(portrait) * h
            // Unavailable templates draw every area light gray.
            val color = if (available) getColorForPosition(i) else Color.LTGRAY
            paint.color = color
            // The 2-pixel inset leaves a gray gap between adjacent areas.
            canvas.drawRect(x0 + 2, y0 + 2, x1 - 2, y1 - 2, paint)
            paint.color = Color.WHITE
            val t = (++i).toString()
            // Centers the label horizontally; adding half the text size to the vertical middle
            // roughly centers the baseline.
            canvas.drawText(t, x0 + (x1 - x0) / 2 - paint.measureText(t) / 2, y0 + (y1 - y0) / 2 + paint.textSize / 2, paint)
        }
        super.onDraw(canvas)
    }

    // Size this to the aspect ratio of the device to preview what that available amount of space looks like
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)

        val dm = AppBundleUtils.screenWidth()
        val dmin = AppBundleUtils.screenHeight()
        // The ratio is at least 1 whatever the orientation, e.g. 1920 by 1080 gives about 1.78, so
        // width 540 measures 960 high in portrait and 303 in landscape; the height spec is
        // ignored.
        val ratio = max(dm, dmin).toFloat() / min(dm, dmin).toFloat()
        if (portrait) {
            val height = (width * ratio).toInt()
            setMeasuredDimension(width, height)
        } else {
            val height = (width / ratio).toInt()
            setMeasuredDimension(width, height)
        }
    }
}
