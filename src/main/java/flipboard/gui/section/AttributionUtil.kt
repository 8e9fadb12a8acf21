/*
 * Builds the attribution line as one SpannableString joined with " · ", with only the author part
 * coloured.
 */
package flipboard.gui.section

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import app.ads.formatRelativeTime
import android.text.style.ForegroundColorSpan
import flipboard.model.FeedItem
import flipboard.service.Section

/** The line under an item's title: who wrote it, in the link colour, then where and when. */
object AttributionUtil {
    /**
     * Returns null for a null item or when no part is left. Each flag can only drop its part,
     * never force one.
     */
    fun buildAttribution(
        context: Context,
        section: Section?,
        item: FeedItem?,
        linkColor: Int,
        showAuthor: Boolean,
        showService: Boolean,
        showTime: Boolean
    ): CharSequence? {
        item ?: return null
        // Kept apart from the list so its span can be placed: it is always first, starting at 0.
        val author = item.authorDisplayName?.takeIf { showAuthor && it.isNotBlank() }
        val parts = listOfNotNull(
            author,
            item.service?.takeIf { showService && it.isNotBlank() },
            item.dateCreated.takeIf { showTime && it > 0 }?.formatRelativeTime(context, false)?.toString()
        ).ifEmpty { listOfNotNull(item.sourceDomain?.takeIf(String::isNotBlank)) }
        if (parts.isEmpty()) return null
        return SpannableString(parts.joinToString(" · ")).apply {
            // For example, "Ann · 5m" gets linkColor on characters 0 to 3, the name only.
            author?.let { setSpan(ForegroundColorSpan(linkColor), 0, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
    }
}
