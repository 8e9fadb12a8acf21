/*
 * Snap helper for horizontal lists. It lines the snapped item's start edge up with the list's
 * padded start instead of centering it as the base LinearSnapHelper does. findSnapView chooses the
 * child to snap to, and calculateDistanceToFinalSnap returns the scroll needed to move it into
 * place; both use one cached OrientationHelper. A layout manager that cannot scroll horizontally
 * makes calculateDistanceToFinalSnap throw, and makes findSnapView throw when it is a
 * LinearLayoutManager.
 */
package app.ads

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.OrientationHelper

class LinearSnapHelper : androidx.recyclerview.widget.LinearSnapHelper() {

  // Orientation helper, created lazily on first use.
  private var verticalHelper: OrientationHelper? = null

  override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
    val out = IntArray(2)
    out[0] = 0
    out[1] = 0
    if (layoutManager.canScrollHorizontally()) {
      // Only x is set. A child whose decorated start is 40px right of the padded start gives [40,
      // 0], which scrolls it left into place.
      out[0] = distanceToStart(targetView, getVerticalHelper(layoutManager))
    } else {
      throw IllegalStateException("Vertical linear layout managers are not supported")
    }
    return out
  }


  override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
    return if (layoutManager is LinearLayoutManager) {
      if (layoutManager.canScrollHorizontally()) {
        findStartView(layoutManager, getVerticalHelper(layoutManager))
      } else {
        throw IllegalStateException("Vertical linear layout managers are not supported")
      }
    } else {
      super.findSnapView(layoutManager)
    }
  }

  private fun distanceToStart(targetView: View, orientationHelper: OrientationHelper): Int {
    return orientationHelper.getDecoratedStart(targetView) - orientationHelper.startAfterPadding
  }

  private fun findStartView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
    if (layoutManager is LinearLayoutManager) {
      val firstChild = layoutManager.findFirstVisibleItemPosition()

      // When the last item is fully visible, no snap target is returned, so the list can rest at
      // its end without pulling back.
      val isLastItem = layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
      if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
        return null
      }

      val child = layoutManager.findViewByPosition(firstChild)
      // Keeps the first visible child while at least half of it shows. With a width of 300, an end
      // at 180 snaps to it, and an end at 120 moves on to the next position.
      return if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {
        child
      } else {
        if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
          null
        } else {
          // Null when the next position has no laid-out view.
          layoutManager.findViewByPosition(firstChild + 1)

        }
      }

    }

    // Layout managers other than LinearLayoutManager use the base class's choice.
    return super.findSnapView(layoutManager)
  }


  private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
    // Created from the first layout manager passed in and reused on every later call.
    return verticalHelper ?: OrientationHelper.createHorizontalHelper(layoutManager).also { verticalHelper = it }
  }

}
