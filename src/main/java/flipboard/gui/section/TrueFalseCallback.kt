/*
 * Ignores the clicked row and calls the wrapped two-flag callback with true, false. It is the
 * reverse of FalseTrueCallback.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder

class TrueFalseCallback(private val callback: (Boolean, Boolean) -> Unit) : (ActionListItemHolder) -> Unit {
    fun notifyTrueFalse(it: ActionListItemHolder) {
        callback(true, false)
    }

    override fun invoke(p1: ActionListItemHolder) = notifyTrueFalse(p1)
}
