/*
 * A ViewPager for the home carousel that can be sent to a page with a chosen scroll duration and a
 * callback for when the scroll ends, and that passes activation on to the page on screen.
 * scrollToItem stores the duration, blocks touch and stores the callback. The DurationScroller
 * installed by reflection reads that duration when ViewPager starts its scroll. The page-change
 * listener resets all three once the scroll state returns to idle. This touch blocking is separate
 * from setScrollEnabled, which only stops the pager from taking swipes.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import ui.Activatable
import ui.ViewAnimator
import app.ads2.HomeCarouselAdapter

class HomeCarouselViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs), Activatable {

    /**
     * -1 means no override, so DurationScroller keeps the duration ViewPager asks for;
     * scrollToItem sets a value and the idle listener puts it back to -1.
     */
    private var pendingScrollDuration: Int = -1
    /**
     * False from a scrollToItem call until the scroll goes idle; while false, dispatchTouchEvent
     * drops every event, for the pager and its pages alike.
     */
    private var touchEnabled: Boolean = true
    /**
     * Runs once, either when the scroll it was stored with goes idle or earlier if another
     * scrollToItem call replaces it.
     */
    private var pendingCallback: (() -> Unit)? = null
    private var scrollEnabled = true
    var active: Boolean = false
    private val interpolator = Interpolator { t -> easeOutQuint(t) }

    init {
        // Replace ViewPager's internal scroller so the scroll duration can be overridden
        try {
            // The scroller is swapped in by reflection on the field "mScroller"; if it isn't found or
            // can't be set, the exceptions are swallowed and the stock scroller stays, so
            // scrollToItem durations are then ignored.
            val field = ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }
            field.set(this, DurationScroller(context,interpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Idle marks the end of any scroll, swipe or programmatic. The callback is cleared
                // before it runs, so a scrollToItem called from inside it keeps its own new
                // callback.
                if (state == SCROLL_STATE_IDLE) {
                    pendingScrollDuration = -1
                    touchEnabled = true
                    val old = pendingCallback
                    pendingCallback = null
                    old?.invoke()
                }
            }
        })
    }

    fun scrollToItem(pageIndex: Int, duration: Int, delay: Long = 0, callback: (() -> Unit)? = null) {
        // If we're already on the requested page, invoke callback immediately
        if (currentItem == pageIndex) {
            callback?.invoke()
            return
        }
        // 请求滚动指定页面的时候，先禁用掉touch滚动
        pendingScrollDuration = duration
        touchEnabled = false
        // A callback still waiting from an earlier request runs now, before it is replaced, so it
        // is not lost.
        pendingCallback?.invoke()
        pendingCallback = callback
        // With a delay, touch is already blocked while the posted page change waits to run.
        if (delay > 0) {
            postDelayed({ setCurrentItem(pageIndex) }, delay)
        } else {
            setCurrentItem(pageIndex)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return if (touchEnabled) {
            super.dispatchTouchEvent(ev);
        } else {
            false
        }
    }

    /**
     * Passes the state to the adapter's current page. The last index is the board creation page,
     * handled through ViewAnimator, and any other index is a board view. Returns the state that
     * was set.
     */
    override fun setActive(shouldBeActive: Boolean): Boolean {
        active = shouldBeActive
        var activeAgain = active
        val boardCarouselAdapter = adapter as? HomeCarouselAdapter
        boardCarouselAdapter?.let { adapter ->
            val currentIndex = adapter.currentIndex
            if (currentIndex == adapter.lastIndex) {
                ViewAnimator.setActive(adapter.boardCreationPage?.contentView, activeAgain)
            } else {
                val boardView = adapter.getBoardAt(currentIndex)
                boardView?.setActive(activeAgain, true)
            }
        }

        return activeAgain
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // scrollEnabled only stops the pager from claiming swipes; unlike touchEnabled, touches
        // still reach the pages.
        return if (scrollEnabled) {
            super.onInterceptTouchEvent(ev)
        } else {
            return false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    fun setScrollEnabled(scrollEnabled: Boolean) {
        this.scrollEnabled = scrollEnabled
    }

    private inner class DurationScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        /**
         * Both overloads use pendingScrollDuration when it is set, so a duration given to
         * scrollToItem replaces whatever duration ViewPager passes in.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (pendingScrollDuration == -1) duration else pendingScrollDuration)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (pendingScrollDuration == -1) {
                super.startScroll(startX, startY, dx, dy)
            } else {
                super.startScroll(startX, startY, dx, dy, pendingScrollDuration)
            }
        }
    }

    /**
     * Computes (t-1)^5 + 1, which gives 0 at t=0, 0.96875 at t=0.5 and 1 at t=1, so the scroll
     * covers most of its distance early and slows into the end.
     */
    private fun easeOutQuint(time: Float): Float {
        return time.minus(1).let { it * it * it * it * it + 1 }
    }

}
