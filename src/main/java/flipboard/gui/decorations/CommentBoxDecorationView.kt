/*
 * Strokes a rectangle around the view's own bounds, one density-pixel thick. setInverted switches
 * it between two colours and redraws.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.res.ColorRes
import util.getColorCompat

/** The frame drawn around an item's caption, like a comment box; lighter on an inverted (dark) background. */
class CommentBoxDecorationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // One dp: the density in pixels, for example 2 px at density 2.
        strokeWidth = resources.displayMetrics.density
        color = context.getColorCompat(ColorRes.action_button)
    }

    fun setInverted(inverted: Boolean) {
        paint.color = context.getColorCompat(if (inverted) ColorRes.action_button_inverted else ColorRes.action_button)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A stroke is centred on its edge, so the rectangle is inset by half the stroke. At a 2 px
        // stroke the inset is 1 px, and the whole line stays inside the view instead of being half
        // clipped.
        val inset = paint.strokeWidth / 2
        canvas.drawRect(inset, inset, width - inset, height - inset, paint)
    }
}
