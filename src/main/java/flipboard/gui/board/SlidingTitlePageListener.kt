/*
 * Drives a SlidingTitleLayout's scroll position from ViewPager page events. The latest scroll
 * state is recorded so that a page selection snaps the titles only while the pager is idle.
 */
package flipboard.gui.board

import androidx.viewpager.widget.ViewPager

/**
 * A [ViewPager.OnPageChangeListener] for [SlidingTitleLayout].
 */
internal class SlidingTitlePageListener(private val titleLayout: SlidingTitleLayout) :
    ViewPager.OnPageChangeListener {
    private var scrollState: Int

    override fun onPageSelected(position: Int) {
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            SlidingTitleLayout.setScrollPosition(titleLayout, position, 0f)
        }
    }

    override fun onPageScrolled(
        position: Int, positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        val childCount = SlidingTitleLayout.getTitleContainer(titleLayout).childCount
        // Scroll positions outside the title container's children are ignored; with 5 titles,
        // position 5 is dropped.
        if (childCount != 0 && position >= 0 && position < childCount) {
            SlidingTitleLayout.setScrollPosition(titleLayout, position, positionOffset)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
    }

    init {
        scrollState = ViewPager.SCROLL_STATE_IDLE
    }
}
