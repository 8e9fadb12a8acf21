package flipboard.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.View
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import android.widget.TextView

object FLTextUtil {
    /**
     * Sets the text size of [view] to the largest, from [maxTextSize] (px) down by one dp at a
     * time, at which [text] fits in [width] px.
     */
    fun fitTextToWidth(view: TextView, text: String, width: Int, maxTextSize: Int, density: Float) {
        var size = maxTextSize.toFloat()
        val paint = view.paint
        paint.textSize = size
        while (size > density && paint.measureText(text) > width) {
            size -= density
            paint.textSize = size
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    /** Appends [text] to [builder], clickable through [span]. */
    fun appendClickableSpan(builder: SpannableStringBuilder, text: String, span: ClickableSpan): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /** Appends [text] to [builder], drawn in [typeface]. */
    fun appendTypefaceSpan(builder: SpannableStringBuilder, text: String, typeface: Typeface): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(TypefaceSpan(typeface), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * [text] with each section link's title in it (a mention, a topic) shown in [color] and opening
     * its section, reported as from [navFrom].
     */
    fun buildSectionLinkText(text: String?, sectionLinks: List<FeedSectionLink>?, item: Any?, section: Any?, navFrom: String, color: Int, listener: Any?): CharSequence {
        val builder = SpannableStringBuilder(text.orEmpty())
        sectionLinks?.forEach { link ->
            val title = link.title?.takeIf { it.isNotEmpty() } ?: return@forEach
            val start = builder.indexOf(title).takeIf { it >= 0 } ?: return@forEach
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = SectionLinkOpener.forSection(Section(link)).open(widget.context, navFrom)

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = color
                }
            }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /** Lets the clickable spans of [view] take taps. */
    fun enableLinkClicks(view: TextView) {
        view.movementMethod = LinkMovementMethod.getInstance()
    }
}
