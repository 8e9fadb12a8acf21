/*
 * Draws a filled triangle with its tip at the middle of one edge of the view and its base along
 * the opposite edge. setSize stores the base and height as if pointing up or down, and onMeasure
 * swaps them for LEFT and RIGHT. onDraw then traces the path from the width and height the view
 * was laid out with, not from the stored size, so the setters take effect only through their
 * requestLayout and invalidate calls.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** A filled triangle pointing in one of four directions, e.g. the arrow of a popover. */
class TriangleView(context: Context) : View(context) {

    enum class PointDirection { UP, DOWN, LEFT, RIGHT }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Read by both onMeasure and onDraw, so a change needs a new layout as well as a redraw.
     */
    private var pointDirection = PointDirection.UP
    private var triangleWidth = 0
    private var triangleHeight = 0

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    /** The base and the height of the triangle pointing up or down; they swap when it points sideways. */
    fun setSize(width: Int, height: Int) {
        triangleWidth = width
        triangleHeight = height
        requestLayout()
    }

    fun setPointDirection(direction: PointDirection) {
        if (pointDirection != direction) {
            pointDirection = direction
            requestLayout()
            invalidate()
        }
    }

    /**
     * The measure specs are ignored, so the parent cannot stretch or shrink the triangle. For
     * example, setSize(20, 10) pointing LEFT measures 10 wide and 20 tall.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val sideways = pointDirection == PointDirection.LEFT || pointDirection == PointDirection.RIGHT
        setMeasuredDimension(if (sideways) triangleHeight else triangleWidth, if (sideways) triangleWidth else triangleHeight)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The one Path is reused on every draw, so it is cleared before the new outline is traced.
        path.reset()
        when (pointDirection) {
            // For UP in a 20×10 view, the path runs (0,10) → (10,0) → (20,10): the base is along
            // the bottom and the tip is at the top centre.
            PointDirection.UP -> { path.moveTo(0f, h); path.lineTo(w / 2, 0f); path.lineTo(w, h) }
            PointDirection.DOWN -> { path.moveTo(0f, 0f); path.lineTo(w / 2, h); path.lineTo(w, 0f) }
            PointDirection.LEFT -> { path.moveTo(w, 0f); path.lineTo(0f, h / 2); path.lineTo(w, h) }
            PointDirection.RIGHT -> { path.moveTo(0f, 0f); path.lineTo(w, h / 2); path.lineTo(0f, h) }
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
