/*
 * Adds spacing between grid cells. The horizontal spacing is split between neighbouring items so
 * that every column loses the same total width. Vertical spacing goes above each row after the
 * first. Nothing is applied unless the RecyclerView uses a GridLayoutManager.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.AppBundleUtils

class GridSpacingDecoration
	constructor(
		context: Context,
		private val spanCount: Int,
		private val horizontalSpacingPx: Int = AppBundleUtils.dpToPx(context, 2f),
		private val verticalSpacingPx: Int = AppBundleUtils.dpToPx(context, 2f)
	) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val spanSizeLookup = layoutManager.spanSizeLookup
            val spanIndex = spanSizeLookup.getSpanIndex(itemPosition, spanCount)
            val spanSize = spanSizeLookup.getSpanSize(itemPosition)
            val columns = spanCount
            val start = spanIndex % columns
            // end is the column just past the item's last span. For example, with spanCount 3 and
            // spacing 6, span 0 gets left 0 and right 4, span 1 gets 2 and 2, and span 2 gets 4
            // and 0. Each column loses 4 px, and each gap between neighbours adds up to 6.
            val end = (spanIndex + spanSize - 1) % columns + 1
            var left: Int
            var right: Int

            // mirror the horizontal offsets for right-to-left layouts
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                right = start * horizontalSpacingPx / columns
                left = horizontalSpacingPx - end * horizontalSpacingPx / columns
            } else {
                left = start * horizontalSpacingPx / columns
                right = horizontalSpacingPx - end * horizontalSpacingPx / columns
            }
            outRect.left = left
            outRect.right = right

            // First-row items have a position no greater than their span index, so only later rows
            // get a top gap.
            if (itemPosition > spanIndex) {
                outRect.top = verticalSpacingPx
            }
        }
    }
}
