/*
 * Helpers for styled text in views. They size text by measuring it, append spans to a builder, and
 * draw link spans in one colour without underline. createSectionLinkText chooses which section
 * links to mark and hands them to linkifySectionLinks, with a tap handler that opens the section.
 * enableLinkClicks must be applied to the TextView for those spans to receive taps.
 */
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
import flipboard.service.FlipboardManager
import flipboard.model.toValidSectionLink
import app.ads.linkifySectionLinks

object FLTextUtil {
    /**
     * Sets the text size of [view] to the largest, from [maxTextSize] (px) down by one dp at a
     * time, at which [text] fits in [width] px.
     */
    fun fitTextToWidth(view: TextView, text: String, width: Int, maxTextSize: Int, density: Float) {
        var size = maxTextSize.toFloat()
        val paint = view.paint
        paint.textSize = size
        // E.g. a maximum of 60 px at density 3 tries 60, 57, 54 and so on until the text fits.
        // Shrinking stops once the size is one dp or less, so a text that never fits ends at about
        // one dp.
        while (size > density && paint.measureText(text) > width) {
            size -= density
            paint.textSize = size
        }
        // The loop measured in px, so the final size is set in px units to match.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    /** Appends [text] to [builder], clickable through [span]. */
    fun appendClickableSpan(builder: SpannableStringBuilder, text: String, span: ClickableSpan): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        // EXCLUSIVE_EXCLUSIVE keeps text appended later outside this span.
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
            // The colour is forced and the underline removed, so the link's look doesn't depend on
            // the TextView's default link style.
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
     * [text] with its links ([app.ads.linkifySectionLinks]): each link's title in the text (a
     * mention, a topic) opens its section, logged as from [navFrom]; a text holding none of them (an
     * author's display name) opens the first link's section as a whole. [item] and [onClick] are the
     * item the text belongs to and what else a tap does, where there is one.
     */
    fun createSectionLinkText(
        text: String?, links: List<FeedSectionLink>?, section: Section?, item: FeedItem?, navFrom: String, linkColor: Int, onClick: (() -> Unit)?
    ): CharSequence? {
        // With no links or no text, the text comes back unchanged and unlinked, and null stays
        // null.
        if (links.isNullOrEmpty() || text.isNullOrEmpty()) return text
        // Links that toValidSectionLink can't convert are dropped.
        val validLinks = links.mapNotNull { it.toValidSectionLink() }
        // A link counts when its referringText (or, if that is null, its title) is non-empty and
        // occurs in the text; e.g. the title "Science" matches in "Read more on Science".
        val linked = validLinks.filter { link -> (link.referringText ?: link.title)?.let { it.isNotEmpty() && text.contains(it) } == true }
            .ifEmpty { validLinks.take(1).map { it.referringTo(text) } }
        return text.linkifySectionLinks(linked, linkColor, includeAllLinks = true) { link ->
            onClick?.invoke()
            // A tap opens the section from the current activity when there is one, and from the
            // application context otherwise.
            val context = FlipboardManager.instance.currentActivity() ?: FlipboardManager.instance.appContext
            SectionLinkOpener.fromSectionLink(link).open(context, navFrom, section?.remoteId, item?.id)
        }
    }

    /** Lets the tappable spans of [view]'s text answer taps; [maxLinks] is how many links the text holds at most. */
    @JvmOverloads
    fun enableLinkClicks(view: TextView, maxLinks: Int = 0) {
        view.movementMethod = LinkMovementMethod.getInstance()
    }
}
