package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Holds a single child that is scaled up by [VIDEO_SCALE] from its top left corner.
 * The child is measured at the reduced size, so once scaled it covers this view.
 */
class DfpMediaViewUpscaleWrapper : FrameLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val rawWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val rawHeight = MeasureSpec.getSize(heightMeasureSpec)
        // The child is measured at 1/1.44 of the space: 720 px becomes 500 px, and scaled by 1.44
        // it covers the full 720 px again.
        val width = scale(rawWidth)
        val height = scale(rawHeight)

        child.measure(
                View.MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                View.MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec))
        )
        // This view reports the full size it was given, not the child's reduced size.
        setMeasuredDimension(rawWidth, rawHeight)
    }


    override fun onViewAdded(child: View) : Unit {
        // Runs after the child is added, so a second child makes the count 2 and throws.
        if(getChildCount() > 1) {
            throw IllegalStateException("This view can only have one child")
        }
        this.child = child
        // A pivot at the top left corner makes the scaled child grow right and down from this
        // view's origin, not out from its centre.
        child.setPivotX(0.0f)
        child.setPivotY(0.0f)
        child.setScaleX(VIDEO_SCALE)
        child.setScaleY(VIDEO_SCALE)
    }


    companion object {
        private const val VIDEO_SCALE = 1.44f

        private fun scale(size : Int) : Int {
            // Truncates toward zero, so the scaled-back size can be up to one pixel short.
            return (size / VIDEO_SCALE).toInt()
        }
    }


    lateinit var child : View
}
