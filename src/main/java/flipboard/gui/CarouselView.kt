/*
 * Puts a header line above a ViewPager whose pages a ViewAdapter makes, one for each of items. The
 * pager's own adapter builds pages on demand, records each live one in pages so getViewAt can find
 * it, and returns POSITION_NONE so every notifyDataSetChanged rebuilds all pages. Setting items or
 * calling refresh clears that record first. setViewAdapter must come before any page is made,
 * since instantiateItem needs the adapter.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.res.AppStrings
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A row of pages turned sideways under a header line (a storyboard's title): its [ViewAdapter]
 * makes the page of each of its [items].
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** Makes the page of one item of the carousel. */
    interface ViewAdapter<T> {
        fun getItemViewType(item: T, position: Int): Int

        fun getView(item: T, position: Int, convertView: View?, parent: ViewGroup): View

        /** Whether the carousel still waits for its items. */
        fun isCarouselLoading(): Boolean
    }

    /**
     * 12dp in pixels: 36 at a density of 3.
     */
    private val padding = (12 * resources.displayMetrics.density).toInt()
    private val headerView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        // Half the padding below keeps the header close to the pages.
        setPadding(padding, padding, padding, padding / 2)
    }
    private val pager = ViewPager(context)
    private val pages = SparseArray<View>()
    private var viewAdapter: ViewAdapter<Any?>? = null
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null
    private var title: CharSequence? = null
    private var arrowHint = false
    private var sponsored = false

    var items: List<Any?> = emptyList()
        set(value) {
            field = value
            pages.clear()
            pagerAdapter.notifyDataSetChanged()
            // The page shown first is selected too, as the later ones are when turned to.
            if (value.isNotEmpty()) post { pageChangeListener?.onPageSelected(pager.currentItem) }
        }

    /** The height of the header over the pages. */
    val headerHeight: Int get() = headerView.height

    /** The number of items, each a page. */
    val viewCount: Int get() = items.size

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount() = items.size

        override fun isViewFromObject(view: View, `object`: Any) = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Pages are never reused: convertView is always null.
            val view = viewAdapter!!.getView(items[position], position, null, container)
            pages.put(position, view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
            // Drops the record only if it still points at this view, since a rebuilt page at the
            // same position may already have replaced it.
            if (pages.get(position) === `object`) pages.remove(position)
        }

        // Every page counts as changed, so ViewPager destroys and rebuilds all of them on each
        // data change.
        override fun getItemPosition(`object`: Any) = POSITION_NONE
    }

    init {
        orientation = VERTICAL
        addView(headerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The pager takes the height the header leaves.
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    @Suppress("UNCHECKED_CAST")
    fun setViewAdapter(adapter: ViewAdapter<*>) {
        // The cast is unchecked; items must be of the adapter's type, or getView fails.
        viewAdapter = adapter as ViewAdapter<Any?>
        pager.adapter = pagerAdapter
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        // Only one listener at a time: a new one replaces the last.
        pageChangeListener?.let { pager.removeOnPageChangeListener(it) }
        pageChangeListener = listener
        pager.addOnPageChangeListener(listener)
    }

    /** The page of item [index], while it is made. */
    fun getViewAt(index: Int): View? = pages.get(index)

    /** The header reads the storyboard's title. */
    fun bindSection(section: Section, item: FeedItem) {
        title = item.strippedTitle ?: section.title
        updateHeader()
    }

    /** The header tells that the pages turn sideways. */
    fun showArrowHint() {
        arrowHint = true
        updateHeader()
    }

    /** The header tells that the storyboard is an ad. */
    fun showAd() {
        sponsored = true
        updateHeader()
    }

    /** Makes the pages again (the items to leave out changed). */
    fun refresh(animate: Boolean) {
        pages.clear()
        // The same rebuild as setting items, but the page shown isn't selected again.
        pagerAdapter.notifyDataSetChanged()
    }

    private fun updateHeader() {
        // Missing parts are left out; a sponsored carousel with a title and the hint reads the
        // title, the sponsored text and the arrow, two spaces apart.
        headerView.text = listOfNotNull(
            title,
            context.getString(AppStrings.sponsored).takeIf { sponsored },
            "\u203A".takeIf { arrowHint }
        ).joinToString("  ")
    }
}
