package rx

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.view.View
import app.res.R
import flipboard.model.ValidSectionLink
import flipboard.util.FLTextUtil

/** The publisher line of an item: its name, a link to the publisher's section, then what else names or prices it. */
object AuthorTextBuilder {

    /**
     * [tagName] in [linkColor] and [typeface], opening [sectionLink] through [onLinkClick] when tapped; a YouTube
     * video adds its channel ([authorDisplayName]) and a paid item its [itemPrice]. Null when there is nothing to show.
     */
    fun buildAuthorText(
        context: Context,
        sectionLink: ValidSectionLink,
        tagName: String?,
        itemPrice: String?,
        linkColor: Int,
        typeface: Typeface,
        isYoutube: Boolean,
        authorDisplayName: String?,
        onLinkClick: (ValidSectionLink) -> Unit
    ): CharSequence? {
        val text = SpannableStringBuilder()
        val separator = context.getString(R.string.inline_activity_separator)
        if (!tagName.isNullOrBlank()) {
            FLTextUtil.appendClickableSpan(text, tagName, object : FLTextUtil.ColoredClickableSpan(linkColor) {
                override fun onClick(widget: View) = onLinkClick(sectionLink)
            })
            text.setSpan(android.text.style.TypefaceSpan(typeface), 0, text.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (isYoutube && !authorDisplayName.isNullOrBlank() && authorDisplayName != tagName) {
            if (text.isNotEmpty()) text.append(separator)
            text.append(authorDisplayName)
        }
        if (!itemPrice.isNullOrBlank()) {
            if (text.isNotEmpty()) text.append(separator)
            text.append(itemPrice)
        }
        return text.takeIf { it.isNotEmpty() }
    }
}
