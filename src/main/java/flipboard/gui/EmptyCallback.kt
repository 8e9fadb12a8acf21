/*
 * A shared no-op function object: invoking it runs invokeEmpty, which does nothing.
 */
package flipboard.gui

internal object EmptyCallback : () -> Unit {
    fun invokeEmpty() {
        // nop
    }

    override fun invoke() = invokeEmpty()
}
