/*
 * Tracks one drag at a time in three fields. The first onMove of a drag fixes the start position,
 * and every later onMove replaces the end position and target holder. clearView, which
 * ItemTouchHelper calls when the drag ends, reports the pair once and then resets all three. The
 * listener's isItemDraggable decides both which rows can be picked up and which rows can be passed
 * over.
 */
package dragdrop

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for a list: rows the [listener] calls draggable move along the layout's axis
 * (both axes in a grid) and swap only with other draggable rows. The listener moves its data on
 * each step and hears once, on drop, where the drag started and ended. Without
 * [longPressDragEnabled] a drag starts only from ItemTouchHelper.startDrag (a handle).
 */
class DragReorderCallback(
    private val listener: Listener,
    private val layoutManager: RecyclerView.LayoutManager,
    private val longPressDragEnabled: Boolean,
) : ItemTouchHelper.Callback() {

    interface Listener {
        fun isItemDraggable(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)
        fun onItemMoveFinished(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder, toPosition: Int, toViewHolder: RecyclerView.ViewHolder)
        fun onItemSwiped(position: Int)
    }

    /**
     * Stays NO_POSITION until the first step of a drag. Example: steps 2→3, 3→4 and 4→5 keep 2
     * here and leave 5 in toPosition, so the drop reports 2 to 5.
     */
    private var fromPosition = RecyclerView.NO_POSITION
    private var toPosition = RecyclerView.NO_POSITION
    private var toViewHolder: RecyclerView.ViewHolder? = null

    override fun isLongPressDragEnabled() = longPressDragEnabled

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Zero flags mean the row cannot be dragged at all.
        if (!listener.isItemDraggable(viewHolder)) return 0
        val dragFlags = when {
            // The grid test comes first because GridLayoutManager is itself a LinearLayoutManager.
            // In the other order, a vertical grid would get only up and down.
            layoutManager is GridLayoutManager -> ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
            layoutManager is LinearLayoutManager && layoutManager.orientation == LinearLayoutManager.HORIZONTAL -> ItemTouchHelper.START or ItemTouchHelper.END
            else -> ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
        listener.isItemDraggable(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (fromPosition == RecyclerView.NO_POSITION) fromPosition = viewHolder.bindingAdapterPosition
        toPosition = target.bindingAdapterPosition
        toViewHolder = target
        listener.onItemMove(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onItemSwiped(viewHolder.bindingAdapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val target = toViewHolder
        // A drag that ends where it began, such as 2→3 and then back 3→2, reports nothing, and
        // neither does a press with no step.
        if (target != null && fromPosition != toPosition) {
            listener.onItemMoveFinished(fromPosition, viewHolder, toPosition, target)
        }
        fromPosition = RecyclerView.NO_POSITION
        toPosition = RecyclerView.NO_POSITION
        toViewHolder = null
    }
}
