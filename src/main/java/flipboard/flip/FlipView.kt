/*
 * A ViewPager that reports page turns to its own listener lists and to FlipEvents. One page-change
 * listener, set up at construction, passes each scroll offset to the progress listeners and each
 * selection to the page-selected listeners, along with a flag kept by the scroll-state changes.
 * The flag is true from a drag until the pager rests, which tells a page reached by a swipe from
 * one set in code.
 */
package flipboard.flip

import android.content.Context
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipEvents

/**
 * The pages of a section, turned one at a time. Listeners hear the turn's progress (0 to 1 from
 * one page to the next) and each page selected, with whether the user's own gesture chose it.
 */
class FlipView(context: Context) : ViewPager(context) {
    enum class Orientation { HORIZONTAL, VERTICAL }

    /**
     * Always horizontal; nothing here changes it.
     */
    val orientation = Orientation.HORIZONTAL
    private val progressListeners = ArrayList<(Float, Int, Int) -> Unit>()
    private val pageSelectedListeners = ArrayList<(Int, Boolean) -> Unit>()
    private var blockParentTouchesAfterFirstPage = false
    private var dragging = false
    private var scrollState = SCROLL_STATE_IDLE

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Copies the list first, so a listener can remove itself while it is called.
                // Halfway from page 2 to 3 the listeners get (0.5, 2, 3).
                progressListeners.toList().forEach { it(positionOffset, position, position + 1) }
            }

            override fun onPageSelected(position: Int) {
                pageSelectedListeners.toList().forEach { it(position, dragging) }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // A turn starts when the pages leave rest; the views on them hear it.
                if (state != SCROLL_STATE_IDLE && scrollState == SCROLL_STATE_IDLE) FlipEvents.post(FlipEvents.Message.FLIP_STARTED)
                scrollState = state
                // The flag turns on with a drag, stays on while that drag settles, and turns off
                // at rest; a settle with no drag before it, as from an animated setCurrentItem,
                // leaves it off.
                dragging = state == SCROLL_STATE_DRAGGING || (dragging && state == SCROLL_STATE_SETTLING)
            }
        })
    }

    fun addFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        progressListeners += listener
    }

    fun removeFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        progressListeners -= listener
    }

    fun addPageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners += listener
    }

    fun removePageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners -= listener
    }

    /** Past the first page, the view keeps its touches from the views around it (a carousel pager). */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (blockParentTouchesAfterFirstPage && currentItem > 0) {
            // Asks the parents not to take this gesture, so past the first page a swipe turns this
            // pager and not an outer one; on the first page they still may.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    fun next() {
        // No bounds check here; ViewPager clamps an index outside its pages.
        setCurrentItem(currentItem + 1, true)
    }

    fun previous() {
        setCurrentItem(currentItem - 1, true)
    }
}
