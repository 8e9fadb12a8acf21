/*
 * Passes one flag on as the second of two, and the first is always false.
 */
package flipboard.gui.section

class SecondBooleanCallback(private val callback: (Boolean, Boolean) -> Unit) : (Boolean) -> Unit {
    fun notifySecond(value: Boolean) {
        callback(false, value)
    }

    override fun invoke(p1: Boolean) = notifySecond(p1)
}
