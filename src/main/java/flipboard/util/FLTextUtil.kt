package flipboard.util

import android.util.TypedValue
import android.widget.TextView

object FLTextUtil {
    /**
     * Sets the text size of [view] to the largest, from [maxTextSize] (px) down by one dp at a
     * time, at which [text] fits in [width] px.
     */
    fun fitTextToWidth(view: TextView, text: String, width: Int, maxTextSize: Int, density: Float) {
        var size = maxTextSize.toFloat()
        val paint = view.paint
        paint.textSize = size
        while (size > density && paint.measureText(text) > width) {
            size -= density
            paint.textSize = size
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
