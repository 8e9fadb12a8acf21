/*
 * Adds helper text and helper text colour to a field, sent to the TextInputLayout that holds it.
 * Subclasses override validate with their own checks.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout

/** The app's text field. */
open class FLEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    /** Checks the text, telling what it needs in the helper text; true when it may be sent. */
    open fun validate(): Boolean = true

    /** The line under the field, shown by the text input layout around it. */
    fun setHelperText(text: CharSequence?) {
        inputLayout()?.helperText = text
    }

    fun setHelperTextColor(color: Int) {
        // ColorStateList.valueOf uses one colour for every state.
        inputLayout()?.setHelperTextColor(ColorStateList.valueOf(color))
    }

    /**
     * The layout may wrap the field in an inner frame, so every ancestor is searched, not just the
     * parent. With no such ancestor, the helper calls do nothing.
     */
    private fun inputLayout() = generateSequence(parent) { it.parent }.filterIsInstance<TextInputLayout>().firstOrNull()
}
