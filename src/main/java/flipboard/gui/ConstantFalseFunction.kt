/*
 * A (String) -> Boolean that answers false for every input.
 */
package flipboard.gui

internal object ConstantFalseFunction : (String) -> Boolean {
    override fun invoke(input: String): Boolean {
        return false
    }
}
