/*
 * Lays out a child item view above a horizontal RecyclerView of an item's similar items, and
 * answers ChildItemView calls for that item. bind builds a new adapter from the item's
 * similarItems, and setChildView supplies the child that onMeasure and onLayout place above the
 * list. onMeasure sizes the list first and gives the child the height left over, while onLayout
 * stacks the child and then the list. The list's top-left corner, recorded during layout, lets
 * onInterceptTouchEvent leave gestures in that area to the list.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.Activatable
import flipboard.gui.BaseLayout
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarItemsAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds
import ui.findActivity

class SimilarItemsView(context: Context) : BaseLayout(context), ChildItemView, Activatable {
    lateinit var feedItem: FeedItem
    lateinit var section: Section
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * Looked up through bindView by id in the layout that init inflates.
     */
    private val recyclerView: RecyclerView by bindView(IdRes.similar_items_recycler_view)
    var adapter: SimilarItemsAdapter? = null
    /**
     * Set only by setChildView; click listeners and the upper layout slot go to it.
     */
    private var childView: ChildItemView? = null
    /**
     * Updated on each layout pass and read by onInterceptTouchEvent; both stay 0 until the first
     * layout.
     */
    private var recyclerTop = 0
    private var recyclerLeft = 0

    init {
        LayoutInflater.from(context).inflate(ResourceIds.similar_items_view, this)
    }

    override fun bind(originSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        // A missing list gives an empty adapter rather than no adapter.
        val items = item.similarItems ?: emptyList()
        // Each bind replaces the adapter and layout manager, so rebinding shows only the new
        // item's similar items.
        adapter = SimilarItemsAdapter(context, section, items)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val metrics = resources.getDimensionPixelSize(DimenRes.similar_item_spacing)
        // The decoration is added only once, so binding the same view again keeps the spacing.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(SpaceItemDecoration(metrics))
        }
        recyclerView.adapter = adapter
    }

    /**
     * Reports false for every offset, and canDismiss below reports false as well.
     */
    override fun canScrollBy(offset: Int): Boolean {
        return false
    }

    override fun canDismiss(): Boolean {
        return false
    }

    override val view: SimilarItemsView
        get() = this
    override fun getItem(): FeedItem
        = feedItem

    /**
     * Clicks are forwarded to the child view; before setChildView is called, this does nothing.
     */
    override fun setItemClickListener(position: Int, onClickListener: OnClickListener) {
        childView?.setItemClickListener(position, onClickListener)
    }

    /**
     * Switches the hosting activity's back-press state while active and restores it when inactive,
     * then returns the flag it was given.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            findActivity().setBackPressedState(false, false)
        } else {
            findActivity().restoreBackState()
        }
        return active
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Down and move events inside the recycler view area are left to the recycler view.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN &&
                ev.x >= recyclerLeft &&
                ev.y >= recyclerTop) {
            return false
        }
        if (ev.actionMasked == MotionEvent.ACTION_MOVE &&
                ev.x >= recyclerLeft &&
                ev.y >= recyclerTop) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentWidth = right - left - paddingRight
        // The child goes first at the top padding, and its returned bottom becomes the list's top.
        // With a width of 400 and a right padding of 16, contentWidth is 384.
        val nextTop = BaseLayout.layoutVerticalTop(
                childView?.view,
                paddingTop,
                paddingLeft,
                contentWidth,
                Gravity.CENTER
        )
        BaseLayout.layoutVerticalTop(
                recyclerView,
                nextTop,
                paddingLeft,
                contentWidth,
                Gravity.CENTER
        )
        // Recorded in this view's own coordinates, as the touch events it compares them with.
        recyclerTop = recyclerView.top
        recyclerLeft = recyclerView.left
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
        // This view takes the full size of both specs whatever their mode.
        setMeasuredDimension(measuredWidth, measuredHeight)

        // measure recyclerView first, to get its actual height
        measureChildNoMargins(recyclerView, widthMeasureSpec, heightMeasureSpec)
        val recyclerHeight = BaseLayout.getHeightWithMargins(recyclerView)
        // A 600 px spec and a list that measures 200 px with margins leave the child exactly 400
        // px.
        val claimHeight = measuredHeight - recyclerHeight
        measureChildNoMargins(
                childView?.view,
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(claimHeight, MeasureSpec.EXACTLY)
        )
    }

    /**
     * Adds the child's view as a subview so that measure and layout reach it.
     */
    fun setChildView(childViewHolder: ChildItemView) {
        childView = childViewHolder
        addView(childViewHolder.view)
    }

    class SpaceItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
        ) {
            // Every item gets the same spacing on both sides, so with a spacing of 8, neighbouring
            // items sit 16 apart and the ends get 8.
            outRect.left = spacing
            outRect.right = spacing
        }
    }
}
