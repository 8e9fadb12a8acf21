/*
 * Turns a text check into a TextValidator, or calls it directly on a string.
 */
package flipboard.gui

import validation.TextValidator

/** A [TextValidator] whose check is given as a function of the field's text. */
class InputValidator(errorMessage: String, private val check: (String) -> Boolean) : TextValidator(errorMessage) {
    override fun isValid(text: CharSequence, isEmpty: Boolean) = check(text.toString())

    fun isValid(text: String) = check(text)
}
