/*
 * Ignores the clicked row and calls the wrapped two-flag callback with false, true. It is the
 * mirror of TrueFalseCallback.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder

class FalseTrueCallback(private val callback: (Boolean, Boolean) -> Unit) : (ActionListItemHolder) -> Unit {
    fun notifyFalseTrue(it: ActionListItemHolder) {
        callback(false, true)
    }

    override fun invoke(p1: ActionListItemHolder) = notifyFalseTrue(p1)
}
