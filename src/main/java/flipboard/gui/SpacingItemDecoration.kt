/*
 * Gives items in a horizontal RecyclerView left and right offsets. The first and last items get
 * edge spacing on their outer side, and every inner side gets half the gap, so neighbors sit a
 * full gap apart.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds margins around items in a horizontal [RecyclerView].
 */
class SpacingItemDecoration(horizontalSpace: Int, edgeSpace: Int = horizontalSpace) : RecyclerView.ItemDecoration() {

    private val edgeSpacing: Int = edgeSpace
    /**
     * An odd value loses a pixel, e.g. 9 gives 4 + 4.
     */
    private val horizontalSpacing: Int = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        parent.adapter?.let { adapter ->
            when (parent.getChildAdapterPosition(view)) {
                // A lone item matches position 0 first, so it gets edge space only on its left.
                0 ->
                    outRect.set(edgeSpacing, 0, horizontalSpacing, 0)
                adapter.itemCount - 1 ->
                    outRect.set(horizontalSpacing, 0, edgeSpacing, 0)
                else ->
                    outRect.set(horizontalSpacing, 0, horizontalSpacing, 0)
            }
        }
    }
}
