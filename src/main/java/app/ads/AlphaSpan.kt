/*
 * Text span that multiplies the paint's current alpha by a fixed factor, leaving red, green and
 * blue unchanged, so the text fades without changing its hue.
 */
package app.ads

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class AlphaSpan(private val alphaPercent: Float) : CharacterStyle(), UpdateAppearance {

  override fun updateDrawState(textPaint: TextPaint) {
    val color = textPaint.color
    // With a factor of 0.5 on opaque text, the alpha is 255 × 0.5 = 127.5, which rounds to 128.
    val a = (Color.alpha(color) * alphaPercent).roundToInt()
    val r = Color.red(color)
    val g = Color.green(color)
    val b = Color.blue(color)
    textPaint.color = Color.argb(a, r, g, b)
  }

}
