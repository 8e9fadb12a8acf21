/*
 * Maps list positions to floating views, sorted by position, and adds each view to the container
 * above the list. After every scroll and every addition, each view moves to its item's top or is
 * hidden.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps views that float over a list (persistent video ads) lined up with the list item at their
 * position: a floating view follows its item as the list scrolls and is hidden while the item is
 * off screen.
 */
class FloatingViewCoordinator(private val container: FrameLayout, private val recyclerView: RecyclerView) {

    /** A view that floats over the list. */
    interface FloatingView {
        val view: View
    }

    private val floatingViews = sortedMapOf<Int, View>()
    private var onFloatingViewDismissed: (() -> Unit)? = null

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = layoutFloatingViews()
        })
    }

    fun addFloatingView(floatingView: FloatingView, position: Int) {
        // An older view at the same position is removed first, which also fires the dismissed
        // callback.
        removeFloatingView(position)
        val view = floatingView.view
        floatingViews[position] = view
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        layoutFloatingViews()
    }

    fun removeFloatingView(position: Int) {
        val view = floatingViews.remove(position) ?: return
        container.removeView(view)
        onFloatingViewDismissed?.invoke()
    }

    fun setOnFloatingViewDismissed(listener: () -> Unit) {
        onFloatingViewDismissed = listener
    }

    /** Removes every floating view. */
    fun reset() {
        // The keys are copied first, because removing entries while walking the map's own key set
        // would fail.
        floatingViews.keys.toList().forEach(::removeFloatingView)
    }

    private fun layoutFloatingViews() {
        for ((position, view) in floatingViews) {
            val itemView = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
            if (itemView == null) {
                view.visibility = View.INVISIBLE
            } else {
                view.visibility = View.VISIBLE
                // This is the item's top within the list plus the list's top: a list at 100 and an
                // item at 250 put the view at 350. When no holder is found, for example an item
                // scrolled away, the view is hidden.
                view.translationY = (recyclerView.top + itemView.top).toFloat()
            }
        }
    }
}
