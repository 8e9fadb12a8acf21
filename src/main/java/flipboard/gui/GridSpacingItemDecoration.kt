/*
 * Adds spacingHeight above the first grid row only.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(private val spanCount: Int, private val spacingHeight: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)

        // With a spanCount of 3, positions 0 to 2 get the top offset and position 3 onward gets 0.
        outRect.set(0, if (itemPosition < spanCount) spacingHeight else 0, 0, 0)
    }
}
