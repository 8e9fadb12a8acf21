/*
 * A FrameLayout that pages flip inside; a child calls onChildContentChanged to have it drawn
 * again.
 */
package flipboard.app.flipping

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The container of a flippable page; it redraws when content inside it changes. */
open class FlippingContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    fun onChildContentChanged() {
        // Only schedules a new draw; it doesn't measure or lay out again.
        invalidate()
    }
}
