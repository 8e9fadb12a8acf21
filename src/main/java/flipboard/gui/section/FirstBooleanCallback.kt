/*
 * Passes one flag on as the first of two, and the second is always false.
 */
package flipboard.gui.section

class FirstBooleanCallback(private val callback: (Boolean, Boolean) -> Unit) : (Boolean) -> Unit {
    fun notifyFirst(value: Boolean) {
        callback(value, false)
    }

    override fun invoke(p1: Boolean) = notifyFirst(p1)
}
