/*
 * Walks a view tree depth first; an Activatable view stops the descent, so its children are not
 * visited, and a null view or a plain leaf is ignored.
 */
package ui

import android.view.View
import android.view.ViewGroup

object ViewAnimator {

    /**
     * Hands [active] to the [Activatable] views of the tree under [view]: an activatable view
     * takes it for its own subtree, any other group passes it on to its children.
     */
    @JvmStatic
    fun setActive(view: View?, active: Boolean) {
        when (view) {
            is Activatable -> view.setActive(active)
            is ViewGroup -> for (i in 0 until view.childCount) setActive(view.getChildAt(i), active)
        }
    }
}
