/*
 * Fills a horizontal LinearLayout with one TextView for each page of a SlidingTitleSource and
 * scrolls it in step with a ViewPager. setViewPager must come first: it stores the pager and
 * source, registers a SlidingTitlePageListener and builds the titles. notifyDataSetChanged
 * rebuilds the titles and reselects the pager's current page. setScrollPosition lives in the
 * companion and takes the layout as an argument. It marks one title as selected, records its text
 * and centres it in the strip.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.res.R
import flipboard.model.Image

/**
 * A strip of page titles above a [ViewPager]: the title of the page shown is selected and kept
 * in view while the pages slide; tapping a title turns to its page.
 */
class SlidingTitleLayout(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    /** The titles of the pages, by position. */
    interface SlidingTitleSource {
        fun getCount(): Int
        fun getTitle(position: Int): String
        fun getImage(position: Int): Image?
        fun getIconImage(position: Int): Image?
        fun isBadged(position: Int): Boolean
        fun isEnabled(position: Int): Boolean
    }

    private val titleContainer = LinearLayout(context)
    private var source: SlidingTitleSource = EmptySlidingTitleSource()
    /**
     * While this is null, tapping a title does nothing and the selection starts at position 0.
     */
    private var viewPager: ViewPager? = null

    /** The title of the page shown. */
    var currentSelected: String? = null
        private set

    init {
        isHorizontalScrollBarEnabled = false
        titleContainer.gravity = Gravity.CENTER_VERTICAL
        // The container wraps its content, so it can be wider than the strip, which then scrolls
        // across it.
        addView(titleContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(viewPager: ViewPager, source: SlidingTitleSource) {
        this.viewPager = viewPager
        this.source = source
        viewPager.addOnPageChangeListener(SlidingTitlePageListener(this))
        notifyDataSetChanged()
    }

    /** Makes the titles again from the source. */
    fun notifyDataSetChanged() {
        // Old titles are removed first, so a rebuild never adds to them.
        titleContainer.removeAllViews()
        val padding = resources.getDimensionPixelSize(R.dimen.sliding_title_padding)
        for (position in 0 until source.getCount()) {
            val title = TextView(context).apply {
                text = source.getTitle(position)
                gravity = Gravity.CENTER
                setPadding(padding, 0, padding, 0)
                setTextColor(androidx.core.content.ContextCompat.getColorStateList(context, R.color.sliding_title_text))
                // Each listener holds its own position, so the listeners are rebuilt together with
                // the titles.
                setOnClickListener { viewPager?.currentItem = position }
            }
            titleContainer.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        // Reselects the pager's current page with no offset, or page 0 if no pager is set.
        setScrollPosition(this, viewPager?.currentItem ?: 0, 0f)
    }

    fun getTitleView(position: Int): View? = titleContainer.getChildAt(position)

    companion object {
        /** Selects the title at [position] and scrolls the strip [offset] of the way to the next one. */
        fun setScrollPosition(layout: SlidingTitleLayout, position: Int, offset: Float) {
            val container = layout.titleContainer
            // A position with no title returns early and leaves the previous selection unchanged.
            val title = container.getChildAt(position) ?: return
            // Exactly one title is left selected.
            for (i in 0 until container.childCount) container.getChildAt(i).isSelected = i == position
            layout.currentSelected = layout.source.getTitle(position)
            val next = container.getChildAt(position + 1)
            // Moves between this title's left edge and the next one's. For example, with left
            // edges at 100 and 220 and an offset of 0.5, the result is 160. The last title has no
            // next one, so it stays at its own edge.
            val left = title.left + ((next?.left ?: title.left) - title.left) * offset
            // Centres the title. For a strip 400 wide and a title 120 wide, 160 − 140 = 20. The
            // value is clamped at 0, so the first titles never ask for a negative scroll.
            layout.scrollTo((left - (layout.width - title.width) / 2f).toInt().coerceAtLeast(0), 0)
        }

        fun getTitleContainer(layout: SlidingTitleLayout): LinearLayout = layout.titleContainer
    }
}
