/*
 * Builds a styled line from two optional parts: the publisher colored with linkColor, then a
 * bullet and the formatted duration. It returns null when neither part has text.
 */
package flipboard.gui.section

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import app.ads.buildAuthorText
import app.res.AppStrings
import flipboard.model.FeedItem
import flipboard.service.Section
import util.StringFormatter

/** The publisher line of a video row: who published it, in [linkColor], then how long it plays. */
object ItemAttribution {
    /**
     * The publisher is the item's detail section where [useDetailItemName] and it has one, else its
     * author ([buildAuthorText]) or source; [addPrefix] writes it as a byline ("By ..."),
     * [includeDuration] adds the video's length.
     */
    fun buildAttribution(
        context: Context,
        section: Section?,
        item: FeedItem,
        linkColor: Int,
        addPrefix: Boolean,
        useDetailItemName: Boolean,
        includeDuration: Boolean
    ): CharSequence? {
        val detailName = if (useDetailItemName) item.detailSectionLink?.title else null
        // The first branch that applies picks the publisher; if it yields null, the source domain
        // is used, unless it equals the section's title.
        val publisher = when {
            detailName != null -> if (addPrefix) StringFormatter.format(context.getString(AppStrings.one_author_format), detailName) else detailName
            addPrefix -> item.buildAuthorText(context, linkColor)
            else -> item.authorDisplayName
        } ?: item.sourceDomain?.takeIf { it != section?.title }
        val text = SpannableStringBuilder()
        if (!publisher.isNullOrBlank()) {
            text.append(publisher)
            // The color span is set before the duration is appended, so it covers only the
            // publisher.
            text.setSpan(ForegroundColorSpan(linkColor), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (includeDuration && item.duration > 0) {
            // The bullet goes only between two parts; a duration alone has none.
            if (text.isNotEmpty()) text.append(" \u2022 ")
            // formatElapsedTime reads the value as seconds: 125 gives 02:05 and 3725 gives
            // 1:02:05.
            text.append(DateUtils.formatElapsedTime(item.duration.toLong()))
        }
        return text.takeIf { it.isNotEmpty() }
    }
}
