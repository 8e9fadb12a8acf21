package app.ads

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.q_2
import androidx.recyclerview.widget.u_2

/**
 * Snaps horizontal lists only. Vertical linear layout managers throw.
 */
class LinearSnapHelper : q_2() {

  // Orientation helper, created lazily on first use.
  private var verticalHelper: u_2? = null

  /**
   * Returns the distance as [x, y]. y is always 0.
   */
  override fun c(layoutManager: RecyclerView.p_2, targetView: View): IntArray {
    val out = IntArray(2)
    out[0] = 0
    out[1] = 0
    if (layoutManager.canScrollHorizontally()) {
      out[0] = distanceToStart(targetView, getVerticalHelper(layoutManager))
    } else {
      throw IllegalStateException("Vertical linear layout managers are not supported")
    }
    return out
  }


  /**
   * Layout managers other than LinearLayoutManager are left to the superclass.
   */
  override fun h(layoutManager: RecyclerView.p_2): View? {
    return if (layoutManager is LinearLayoutManager) {
      if (layoutManager.canScrollHorizontally()) {
        findStartView(layoutManager, getVerticalHelper(layoutManager))
      } else {
        throw IllegalStateException("Vertical linear layout managers are not supported")
      }
    } else {
      super.h(layoutManager)
    }
  }

  private fun distanceToStart(targetView: View, orientationHelper: u_2): Int {
    return orientationHelper.g(targetView) - orientationHelper.n()
  }

  private fun findStartView(layoutManager: RecyclerView.p_2, helper: u_2): View? {
    if (layoutManager is LinearLayoutManager) {
      val firstChild = layoutManager.findFirstVisibleItemPosition()

      // When the last item is fully visible no snap target is returned, so the end of the list is
      // not pulled back.
      val isLastItem = layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
      if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
        return null
      }

      val child = layoutManager.findViewByPosition(firstChild)
      // The first visible child is the target only when d is positive and at least half of e.
      // Otherwise the next position is used.
      return if (helper.d(child) >= helper.e(child) / 2 && helper.d(child) > 0) {
        child
      } else {
        if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
          null
        } else {
          layoutManager.findViewByPosition(firstChild + 1)

        }
      }

    }

    return super.h(layoutManager)
  }


  private fun getVerticalHelper(layoutManager: RecyclerView.p_2): u_2 {
    // Created from the first layout manager passed in and reused for every later call.
    return verticalHelper ?: u_2.a(layoutManager).also { verticalHelper = it }
  }

}
