/*
 * Sets the paint's locale from the text's language. When an exclusion area is set, onMeasure
 * builds its own StaticLayout, with right indents narrowing the lines beside the top-right corner,
 * and onDraw draws that layout instead of the usual text. With no area, no text or no room, the
 * text view measures and draws as usual.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.text.StaticLayout
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * The app's text view for text that is shown and not edited. It lays the text out for the text's
 * language, and can flow the lines around an area cut out of one corner, such as an image beside
 * it.
 */
open class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {

    enum class Corner { TOP_RIGHT }

    private var exclusionCorner = Corner.TOP_RIGHT
    private var exclusionWidth = 0
    private var exclusionHeight = 0
    /** The text laid out around the exclusion area; null when there is none, and the text view lays it out itself. */
    private var exclusionLayout: StaticLayout? = null

    fun setTextColorResource(colorRes: Int) {
        setTextColor(ContextCompat.getColorStateList(context, colorRes))
    }

    /** Sets [text] with the locale of [language] (a language tag), or the default locale when it has none. */
    fun setText(text: CharSequence?, language: String?) {
        textLocale = if (language.isNullOrEmpty()) Locale.getDefault() else Locale.forLanguageTag(language)
        this.text = text
    }

    /**
     * Keeps the lines within [height] pixels of [corner] to [width] pixels of text, leaving the
     * rest of their width free; the lines below take the full width.
     */
    fun setExclusionArea(corner: Corner, width: Int, height: Int) {
        exclusionCorner = corner
        exclusionWidth = width
        exclusionHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Cleared first, so a layout from an earlier pass is never drawn once the checks below
        // fail.
        exclusionLayout = null
        val text = text
        val textWidth = measuredWidth - totalPaddingLeft - totalPaddingRight
        if (exclusionHeight <= 0 || text.isNullOrEmpty() || textWidth <= 0) {
            return
        }
        // One indent for each line that starts within the area; the last entry, 0, holds for the lines below.
        val excludedLines = (exclusionHeight + lineHeight - 1) / lineHeight
        val indents = IntArray(excludedLines + 1)
        // Example: 600 px of text width with an exclusion width of 400 gives a right indent of
        // 200. An exclusion width beyond the text width gives no indent.
        indents.fill((textWidth - exclusionWidth).coerceAtLeast(0), 0, excludedLines)
        val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, textWidth)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
        when (exclusionCorner) {
            Corner.TOP_RIGHT -> builder.setIndents(null, indents)
        }
        val layout = builder.build()
        exclusionLayout = layout
        val height = layout.height + totalPaddingTop + totalPaddingBottom
        // The height is the built layout's height plus padding, kept within the parent's limit.
        setMeasuredDimension(measuredWidth, resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val layout = exclusionLayout ?: return super.onDraw(canvas)
        // Set the way the text view does before drawing, so the colour matches the current state.
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        // The layout starts at 0,0, so the canvas first moves past the padding.
        canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }
}
