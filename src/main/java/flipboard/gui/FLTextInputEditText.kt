/*
 * An edit text that runs a list of validators over its current text and shows the first failure on
 * an optional TextInputLayout. It also swaps between a long inline hint and a short hint on the
 * layout as focus changes.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import validation.TextValidator

class FLTextInputEditText(context: Context, attrs: AttributeSet?) : com.google.android.material.textfield.TextInputEditText(context, attrs) {

    private val validators = mutableListOf<TextValidator>()

    fun addValidator(validator: TextValidator): FLTextInputEditText {
        validators += validator
        return this
    }

    fun validate(parentLayout: TextInputLayout? = null): Boolean {
        val text = text.toString()
        for (validator in validators) {
            // Validators run in the order they were added and stop at the first rejection, so only
            // that validator's message is shown. Each validator is also told whether the text is
            // empty.
            if (!validator.isValid(text, text.isEmpty())) {
                parentLayout?.error = validator.errorMessage()
                return false
            }
        }
        parentLayout?.error = null
        return true
    }

    fun bindHints(parentLayout: TextInputLayout, shortHint: String, longHint: String) {
        hint = longHint
        onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                parentLayout.hint = shortHint
                hint = " "
            } else {
                // On blur, the layout keeps the short hint only when the field holds non-blank
                // text.
                if (text.isNullOrBlank()) {
                    parentLayout.hint = " "
                } else {
                    parentLayout.hint = shortHint
                }
                hint = longHint
            }
        }
    }
}
