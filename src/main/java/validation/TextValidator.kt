package validation

/** A check on the text of an input field; [errorMessage] tells the user why it failed. */
abstract class TextValidator(val errorMessage: String) {
    abstract fun isValid(text: CharSequence, isEmpty: Boolean): Boolean
}
