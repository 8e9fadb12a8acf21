package flipboard.util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section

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

    /** A web address in a text, opened in the browser when tapped; drawn in [linkColor]. */
    class FLURLSpan(url: String, private val linkColor: Int) : android.text.style.URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = linkColor
            ds.isUnderlineText = false
        }
    }

    /** A tappable part of a text, drawn in [linkColor]. */
    abstract class ColoredClickableSpan(private val linkColor: Int) : ClickableSpan() {
        fun getLinkColor() = linkColor

        override fun updateDrawState(ds: TextPaint) {
            ds.color = linkColor
            ds.isUnderlineText = false
        }
    }

    /**
     * [text] as a link to the first of [links]: a tap opens that section, logged as from [navFrom].
     * [item] and [onClick] are the item the text belongs to and what else a tap does, where there is one.
     */
    fun createSectionLinkText(
        text: String?, links: List<FeedSectionLink>?, section: Section?, item: FeedItem?, navFrom: String, linkColor: Int, onClick: (() -> Unit)?
    ): CharSequence? {
        if (links.isNullOrEmpty() || text.isNullOrEmpty()) return text
        return SpannableString(text).apply {
            // Each link's title in the text (a mention, a topic) opens its section; a text holding
            // none of them (an author's display name) opens the first link's section as a whole.
            val found = links.mapNotNull { link -> link.title?.takeIf { it.isNotEmpty() }?.let { text.indexOf(it) }?.takeIf { it >= 0 }?.let { link to (it until it + link.title!!.length) } }
            for ((link, range) in found.ifEmpty { listOf(links[0] to text.indices) }) {
                setSpan(object : ColoredClickableSpan(linkColor) {
                    override fun onClick(widget: View) {
                        onClick?.invoke()
                        SectionLinkOpener.create(link).open(widget.context, navFrom, section?.remoteId, item?.id)
                    }
                }, range.first, range.last + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /** Lets the tappable spans of [view]'s text answer taps; [maxLinks] is how many links the text holds at most. */
    @JvmOverloads
    fun enableLinkClicks(view: TextView, maxLinks: Int = 0) {
        view.movementMethod = LinkMovementMethod.getInstance()
    }
}
