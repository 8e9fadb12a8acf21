/*
 * A span that swaps in its typeface for both drawing and measuring, faking bold or italic when the
 * paint's previous style had it and the new typeface lacks it.
 */
package app.ads

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(
    private val typeface: Typeface,
) : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }

    private fun applyTypeface(
        paint: TextPaint,
        typeface: Typeface,
    ) {
        val oldStyle = paint.typeface?.style ?: 0
        // Style bits the old typeface had that the new one lacks: old BOLD_ITALIC (3) with new
        // ITALIC (2) gives 1, so only bold is faked.
        val fakeStyle = oldStyle and typeface.style.inv()
        if (fakeStyle and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fakeStyle and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
