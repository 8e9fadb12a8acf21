/*
 * A ViewPager whose swiping can be switched off while pages can still be changed in code.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class GroupMemberViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var disableSwipe = false

    /**
     * Returning false when disabled lets touches pass to the pages instead of starting a drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (disableSwipe) {
            false
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (disableSwipe) {
            false
        } else {
            super.onTouchEvent(ev)
        }
    }
}
