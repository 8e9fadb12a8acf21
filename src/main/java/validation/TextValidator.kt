/*
 * The base class for input checks that return a yes or no answer and a fixed error text.
 */
package validation

/** A check on the text of an input field; [errorMessage] tells the user why it failed. */
abstract class TextValidator(private val message: String) {
    /**
     * isEmpty lets a rule treat blank input differently, for example by requiring a value.
     */
    abstract fun isValid(text: CharSequence, isEmpty: Boolean): Boolean

    /** Judges [text], taking a blank one for empty. */
    fun isValid(text: CharSequence): Boolean = isValid(text, text.isBlank())

    /**
     * Returns the same text for every failure of this validator.
     */
    fun errorMessage(): String = message
}
