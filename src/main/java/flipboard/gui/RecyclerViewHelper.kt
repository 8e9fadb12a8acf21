/*
 * Lists the view holders of the rows the recycler view has as children right now, in child order.
 */
package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

object RecyclerViewHelper {
    /** The view holders of the rows [recyclerView] shows now, top to bottom. */
    @JvmStatic
    fun visibleHolders(recyclerView: RecyclerView): List<RecyclerView.ViewHolder> =
        (0 until recyclerView.childCount).map { recyclerView.getChildViewHolder(recyclerView.getChildAt(it)) }
}
