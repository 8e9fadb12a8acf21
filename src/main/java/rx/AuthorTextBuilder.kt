package rx

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import app.res.R
import flipboard.model.ValidSectionLink
import app.ads.linkifySectionLinks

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
            // the publisher's name, as a link to its section ([linkifySectionLinks])
            text.append(tagName.linkifySectionLinks(listOf(sectionLink.referringTo(tagName)), linkColor, typeface, includeAllLinks = true, onLinkClick = onLinkClick))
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
