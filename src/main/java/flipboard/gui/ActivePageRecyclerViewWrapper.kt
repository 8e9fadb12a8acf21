/*
 * Wraps a RecyclerView in a SwipeRefreshLayout, both filling this frame, and reports the header's
 * visible height as the list scrolls. Reports start only after attach; the listener may be set
 * before or after it, since each scroll reads it again.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A page's list: a [RecyclerView] inside a [SwipeRefreshLayout]. Once attached, it reports how
 * many pixels of the list's first item (its header) are still on screen as the list scrolls.
 */
class ActivePageRecyclerViewWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val recyclerView = RecyclerView(context)
    private val swipeRefreshLayout = SwipeRefreshLayout(context)
    private var onHeaderViewVisibilityChange: ((Int) -> Unit)? = null

    init {
        swipeRefreshLayout.addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(swipeRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getSwipeRefreshLayout() = swipeRefreshLayout

    fun setOnHeaderViewVisibilityChange(listener: (Int) -> Unit) {
        onHeaderViewVisibilityChange = listener
    }

    /**
     * Each call adds another scroll listener, so it belongs in a single call.
     */
    fun attach() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val listener = onHeaderViewVisibilityChange ?: return
                // Once the header has left the list, none of it is visible.
                val header = recyclerView.findViewHolderForAdapterPosition(0)?.itemView
                // Near the top, the header's bottom edge is its visible height: a 300px header
                // scrolled up by 120px reports 180, and a bottom above the list's top reports 0.
                listener(if (header == null) 0 else header.bottom.coerceAtLeast(0))
            }
        })
    }

    /**
     * Made on the first request.
     */
    private val floatingViews by lazy { FloatingViewCoordinator(this, recyclerView) }

    /** The views that float over this list, such as persistent video ads. */
    fun getFloatingViewCoordinator() = floatingViews
}
