/*
 * A span that scales the text size it covers by a fixed factor.
 */
package app.ads

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Text drawn at [proportion] of the size around it. */
class ScaledSizeSpan(private val proportion: Float) : MetricAffectingSpan() {
    /**
     * Scales the drawn size; for example, 32px text with a proportion of 0.5 is drawn at 16px.
     */
    override fun updateDrawState(tp: TextPaint) {
        tp.textSize *= proportion
    }

    /**
     * The measured size is scaled the same way, so the layout matches what is drawn.
     */
    override fun updateMeasureState(p: TextPaint) {
        p.textSize *= proportion
    }
}
