/*
 * Overrides how a LinearSnapHelper picks its snap target and distance, measuring vertical offsets
 * only.
 */
package feed.adapter

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** NGL snap-scrolling: a list settles with the nearest child that [accepts] at its start. */
class ChildVisibilityFilter(private val accepts: (View) -> Boolean) : LinearSnapHelper() {

    /**
     * Looks only at attached children. The passing child whose decorated top is nearest 0, above
     * or below, wins; if none passes, the result is null and the list does not snap.
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? =
        (0 until layoutManager.childCount).mapNotNull { layoutManager.getChildAt(it) }
            .filter(accepts)
            .minByOrNull { Math.abs(layoutManager.getDecoratedTop(it)) }

    /**
     * x is always 0. A top of -40 gives a y of -40, which scrolls the child down until its top
     * meets the list's top.
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray =
        intArrayOf(0, layoutManager.getDecoratedTop(targetView))

    fun attach(recyclerView: RecyclerView) = attachToRecyclerView(recyclerView)
}
