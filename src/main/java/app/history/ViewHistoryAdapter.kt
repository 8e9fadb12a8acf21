/*
 * Binds paged view-history entities to rows inflated from a small item layout, giving each holder
 * the shared action handler and section. It also reports which loaded entities are on screen.
 * visibleItems reads positions from the layout manager, so that manager must be the one attached
 * to the RecyclerView.
 */
package app.history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import app.res.R
import app.ads.SectionActionHandler
import flipboard.service.Section

class ViewHistoryAdapter(
    private val actionHandler: SectionActionHandler,
    private val layoutManager: LinearLayoutManager,
    private val section: Section
) :
    PagingDataAdapter<ViewHistoryEntity, ViewHistoryViewHolder>(ViewHistoryEntity.diffCallback) {

    fun visibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryEntity> {
        val itemCount = itemCount
        if (itemCount == 0) {
            return emptyList()
        } else {
            // With positions 3 to 7 visible and a threshold of 2, the range widens to 1 to 9.
            // Coercing it into 0 to itemCount-1 keeps subList in bounds: with 8 items, the end
            // becomes 7. When nothing is visible, both positions are -1, so the range becomes 0 to
            // 0.
            val firstItem = layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold
            val lastItem = layoutManager.findLastVisibleItemPosition() + extraItemsThreshold
            val startPosition = firstItem.coerceIn(0, itemCount - 1)
            val endPosition = lastItem.coerceIn(0, itemCount - 1)

            return snapshot()
                .items
                .subList(startPosition, endPosition + 1)
        }
    }

    override fun onBindViewHolder(holder: ViewHistoryViewHolder, position: Int) {
        // A null item is skipped and left unbound.
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.view_history_item_tiny, parent, false)
        return ViewHistoryViewHolder(view, actionHandler, section)
    }
}
