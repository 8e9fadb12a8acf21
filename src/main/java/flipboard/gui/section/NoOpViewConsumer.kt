/*
 * A shared View callback that ignores its argument and does nothing.
 */
package flipboard.gui.section

import android.view.View

object NoOpViewConsumer : (View) -> Unit {
    override fun invoke(p1: View) = Unit
}
