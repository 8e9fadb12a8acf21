/*
 * Theme and text extensions on Context and String. Attribute colours go through
 * ObservableUtils.resolveColor, and colour resources go through ContextCompat.
 */
package util

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat

/** The boolean the theme of this context gives the attribute [attr], or [default] when it gives none. */
fun Context.getAttrBoolean(attr: Int, default: Boolean): Boolean {
    // A fresh TypedValue receives whatever the theme resolves for the attribute.
    val value = TypedValue()
    // Passing true follows references to the final value. Only a boolean-typed result counts, so
    // an attribute holding a colour yields default, and any non-zero data reads as true.
    return if (theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) value.data != 0 else default
}

/** A menu or button title: the text with its first letter in upper case. */
fun String?.formatTitle(): String? = this?.replaceFirstChar { it.titlecase() }

/** The colour the theme of this context gives the attribute [attr]. */
fun Context.getAttrColor(attr: Int): Int = ObservableUtils.resolveColor(this, attr)

/** The colour resource [colorId] in this context's theme. */
fun Context.getColorCompat(colorId: Int): Int = ContextCompat.getColor(this, colorId)
