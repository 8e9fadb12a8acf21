package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.res.IdRes
import app.res.ResourceIds

/**
 * Root container view that contains [ActivePageRecyclerViewWrapper] and a view for the empty state.
 * Only one of the inner views may be visible at a time.
 */
class EmptyStateLayout @JvmOverloads constructor(context: Context): FrameLayout(context) {
    private val recyclerView: ActivePageRecyclerViewWrapper
    private val emptyStateView: TextView

    init {
        inflate(context, ResourceIds.empty_list_state, this)
        recyclerView = findViewById(IdRes.empty_list_state_recycler_view)
        emptyStateView = findViewById(IdRes.empty_list_state_empty_state_view)
    }

    /**
     * Toggles both views together so exactly one of the list and the empty state is shown.
     */
    var emptyStateVisible = false
        set(visible) {
        field = visible
        emptyStateView.visibility = if (visible) View.VISIBLE else View.GONE
        recyclerView.visibility = if (visible) View.GONE else View.VISIBLE
    }

    /**
     * Gives callers the list view to fill; it is hidden while the empty state is visible.
     */
    val activePageRecyclerViewWrapper get() = recyclerView
}
