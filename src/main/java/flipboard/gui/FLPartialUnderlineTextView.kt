/*
 * Rebuilds the text whenever a bound changes, underlining only when 0 ≤ lower < upper ≤ length.
 */
package flipboard.gui

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet

/** A text view that underlines its text from the lower bound up to, not including, the upper bound. */
class FLPartialUnderlineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {
    private var lowerBound = 0
    private var upperBound = 0

    fun setUnderlineLowerBound(bound: Int) {
        lowerBound = bound
        underline()
    }

    fun setUnderlineUpperBound(bound: Int) {
        upperBound = bound
        underline()
    }

    private fun underline() {
        // Copying from the plain string drops earlier spans, the old underline included. Example:
        // "Hello" with bounds 1 and 3 underlines "el". Setting the lower bound while the upper is
        // still 0 underlines nothing yet.
        val spannable = SpannableString(text.toString())
        if (lowerBound in 0 until upperBound && upperBound <= spannable.length) {
            spannable.setSpan(UnderlineSpan(), lowerBound, upperBound, 0)
        }
        setText(spannable, BufferType.SPANNABLE)
    }
}
