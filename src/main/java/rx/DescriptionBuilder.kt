/*
 * Turns a description into one spanned text whose typeface, color and size spans each run from 0
 * to the string's length.
 */
package rx

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan

/** This description styled as a whole: in [typeface] where one is given, in [color], [largeFontSize] px high. */
fun String.buildDescription(typeface: Typeface?, color: Int, largeFontSize: Int): CharSequence =
    SpannableString(this).apply {
        // Skipped without a typeface, so the text keeps whatever typeface its view sets.
        typeface?.let { setSpan(TypefaceSpan(it), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(AbsoluteSizeSpan(largeFontSize), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
