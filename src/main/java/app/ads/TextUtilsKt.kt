/*
 * Helpers that turn feed items, author lists, epoch timestamps in seconds and plain strings into
 * display text for Android views. Several results are styled: clickable section-link spans, web
 * URL spans, typeface spans, and a scaled "#" prefix. buildAuthorText formats the author line and
 * passes it to linkifySectionLinks. formatRelativeTime picks between the short or long relative
 * wording and an absolute date. The config blacklist and the FlipboardManager typefaces are read
 * on every call, so results follow their current values.
 */
package app.ads

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import app.res.AppStrings
import model.Author
import util.StringFormatter
import util.nullIfBlank
import java.util.concurrent.TimeUnit
import kotlin.math.max
import flipboard.service.instance
import flipboard.service.smallTypeface
import flipboard.service.typeface
import flipboard.service.config

/**
 * Splits only on a single space and trims each piece, so tabs or newlines at the edges of words go
 * away but runs of spaces stay: "a  b" splits into "a", "" and "b" and rejoins as "a  b".
 */
fun CharSequence.trimWords(): String {
    val words = split(" ")
    return words.joinToString(" ") { it.trim() }
}

/**
 * The author name comes from the author section link title, else from authorDisplayName. The
 * result is null when both are null, when the name is blank, or when formatting yields null.
 * Section links that fail toValidSectionLink are dropped, and includeAllLinks stays false, so only
 * "textLink" and "author" links get spans.
 */
fun FeedItem.buildAuthorText(context: Context, linkColor: Int, typeface: Typeface? = null, onLinkClick: ((ValidSectionLink) -> Unit)? = null): CharSequence? {
    val author = authorSectionLink?.title ?: authorDisplayName ?: return null
    val authorSanitized = author.nullIfBlank() ?: return null
    val text = StringFormatter.format(context.getString(AppStrings.one_author_format), authorSanitized)
        ?: return null
    val sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() }
    val textLinked = text.linkifySectionLinks(sectionLinks, linkColor, typeface, onLinkClick = onLinkClick)
    return textLinked
}

fun String.getAllowedAttribution(): String? {
    val sourceUri = this.toHttpUrlOrNull()
    return sourceUri?.topPrivateDomain()?.let {
        if (AppConfig.config().imageAttributionDomainBlacklist.contains(it)) null else it
    }
}

/**
 * Inserts '#' before the first occurrence only, so "hello world" with "world" gives "hello
 * #world". The substring must be present: indexOf returns -1 otherwise, and StringBuilder.insert
 * throws on a negative index.
 */
fun CharSequence.insertHashBefore(substring: String): CharSequence {
    return this.toString().let { StringBuilder(it).insert(indexOf(substring), '#').toString() }
}

/**
 * Bounds are set to the intrinsic size because a Drawable starts with empty bounds, and ImageSpan
 * draws it within those bounds. If the placeholder is absent, the text is set with no image.
 */
fun TextView.setTextWithDrawable(stringWithDrawable: CharSequence, drawableToShow: Drawable, placeholderChar: Char) {
    drawableToShow.setBounds(0, 0, drawableToShow.intrinsicWidth, drawableToShow.intrinsicHeight)
    val imageSpanImage = ImageSpan(drawableToShow)
    val spannableSequence = SpannableString(stringWithDrawable)
    val indexOfChar = stringWithDrawable.indexOf(placeholderChar)
    // The first placeholder character, wherever it sits, is replaced by the drawable.
    if (indexOfChar > -1)
        spannableSequence.setSpan(imageSpanImage, indexOfChar, indexOfChar + 1, 0)
    setText(spannableSequence)
}

/**
 * The receiver is in seconds, so it is scaled to milliseconds. showTime adds the time of day to
 * the date.
 */
fun Long.formatAbsoluteTime(context: Context, showTime: Boolean): CharSequence {
    val flags = if (showTime) DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE else DateUtils.FORMAT_SHOW_DATE
    return DateUtils.formatDateTime(context, this * 1000,
            flags)
}

/**
 * Zero authors gives null, and one or two authors are named in full. Three or more show the first
 * name plus the count of the rest, so four authors give the first name and 3 in the plural format.
 */
fun List<Author>.joinAuthorNames(context: Context): CharSequence? {
    return map { it.name }
            .let { strings ->
                when (size) {
                    0 -> null
                    1 -> StringFormatter.format(context.getString(AppStrings.one_author_format), strings[0])
                    2 -> StringFormatter.format(context.getString(AppStrings.two_authors_format), strings[0], strings[1])
                    else -> {
                        val otherCount = size - 1
                        val moreString = context.getString(if (otherCount == 1) AppStrings.author_and_one_other_format else AppStrings.author_and_others_format)
                        StringFormatter.format(moreString, strings[0], otherCount)
                    }
                }
            }
}

/**
 * Prefixes "# " in the small typeface at half size. Both spans start at 0 because the builder is
 * empty. With INCLUSIVE_EXCLUSIVE, the text appended at the end falls outside the spans, so only
 * the prefix is styled. The result is an immutable SpannedString copy.
 */
val CharSequence.formatHashtagSmall: CharSequence
    get() {
        val ssb = SpannableStringBuilder()
        val sizeSpan = ScaledSizeSpan(0.5f)
        val sizeStart = ssb.length
        val smallTypeface = FlipboardManager.instance().smallTypeface()
        val customTypefaceSpan = CustomTypefaceSpan(smallTypeface)
        val typeStart = ssb.length

        ssb.append("# ")
        ssb.setSpan(customTypefaceSpan, typeStart, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        ssb.setSpan(sizeSpan, sizeStart, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        ssb.append(this)

        return SpannedString(ssb)
    }


/**
 * Scan for other URLs in the content and link them
 */
fun CharSequence.linkifySectionLinks(sectionLinks: List<ValidSectionLink>?, linkColor: Int, typeface: Typeface? = null, includeAllLinks: Boolean = false, onLinkClick: ((ValidSectionLink) -> Unit)? = null): CharSequence {
    // valueOf reuses the receiver if it is already a SpannableString, so spans may be added to the
    // caller's own object.
    val spannableSequence = SpannableString.valueOf(this)
    val sectionLinksToUse = if (includeAllLinks) {
        sectionLinks
    } else {
        sectionLinks?.filter { it.type == "textLink" || it.type == "author" }
    }
    sectionLinksToUse?.forEach { sectionLink ->
        (sectionLink.referringText?.nullIfBlank() ?: sectionLink.title?.nullIfBlank())?.let { targetString ->
            val linkStart: Int = sectionLink.referringTextLoc?.takeIf { it.isNotEmpty() }?.get(0) ?: spannableSequence.indexOf(targetString)
            if (linkStart > -1) {
                val linkEnd = linkStart + targetString.length
                // A clickable span is added only when a callback exists. Without one, the link
                // text can still get the typeface span.
                onLinkClick?.let {
                    spannableSequence.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            onLinkClick(sectionLink)
                        }

                        // Overriding without calling super leaves the paint's underline setting
                        // untouched, so only the color changes.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = linkColor
                        }
                    }, linkStart, linkEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                typeface?.also {
                    spannableSequence.setSpan(CustomTypefaceSpan(it), linkStart, linkEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }
    // Runs after the section links, and regardless of includeAllLinks. Every Patterns.WEB_URL
    // match gets a URL span with the link color, and a typeface span when a typeface is given.
    // These spans can overlap section-link spans.
    Patterns.WEB_URL.matcher(spannableSequence).let {
        while (it.find()) {
            val urlStart = it.start()
            val urlEnd = it.end()
            spannableSequence.setSpan(FLTextUtil.FLURLSpan(it.group(), linkColor), urlStart, urlEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            typeface?.also { spannableSequence.setSpan(CustomTypefaceSpan(it), urlStart, urlEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
        }
    }

    return spannableSequence
}

/**
 * Same as formatHashtagSmall, but the prefix is "#" with no space, at full scale, in the regular
 * typeface.
 */
val CharSequence.formatHashtag: CharSequence
    get() {
        val ssb = SpannableStringBuilder()
        val sizeSpan = ScaledSizeSpan(1f)
        val sizeStart = ssb.length
        val typeface = FlipboardManager.instance().typeface()
        val customTypefaceSpan = CustomTypefaceSpan(typeface)
        val typeStart = ssb.length

        ssb.append("#")
        ssb.setSpan(customTypefaceSpan, typeStart, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        ssb.setSpan(sizeSpan, sizeStart, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        ssb.append(this)

        return SpannedString(ssb)
    }

fun Long.getRelativeTimeLong(context: Context): CharSequence {
    // d is clamped at zero, so future timestamps read "just now". Traces: 90 minutes gives
    // 5_400_000, which is under 7_200_000, so "1 hour ago". 3 hours gives toHours 3. 30 hours
    // gives "yesterday". 50 hours gives toDays 2.
    val d = max((System.currentTimeMillis() - this * 1000), 0L)
    return when {
        d < 60_000L -> context.getString(AppStrings.just_now)
        d < 120_000L -> context.getString(AppStrings._1_minute_ago)
        d < 3_600_000L -> StringFormatter.format(context.getString(AppStrings.minutes_ago_format), TimeUnit.MILLISECONDS.toMinutes(d))
        d < 7_200_000L -> context.getString(AppStrings._1_hour_ago)
        d < 86_400_000L -> StringFormatter.format(context.getString(AppStrings.hours_ago_format), TimeUnit.MILLISECONDS.toHours(d))
        d < 172_800_000L -> context.getString(AppStrings.yesterday)
        else -> StringFormatter.format(context.getString(AppStrings.days_ago_format), TimeUnit.MILLISECONDS.toDays(d))
    }
}

fun Long.getRelativeTimeShort(context: Context): CharSequence {
    // Unlike the long form, this has no separate single-minute or single-hour bucket: 90 seconds
    // formats toMinutes 1, and 90 minutes formats toHours 1.
    val d = max((System.currentTimeMillis() - this * 1000), 0L)
    return when {
        d < 60_000L -> context.getString(AppStrings.just_now)
        d < 3_600_000L -> StringFormatter.format(context.getString(AppStrings.minutes_ago_short_format), TimeUnit.MILLISECONDS.toMinutes(d))
        d < 86_400_000 -> StringFormatter.format(context.getString(AppStrings.hours_ago_short_format), TimeUnit.MILLISECONDS.toHours(d))
        d < 172_800_000 -> context.getString(AppStrings.yesterday)
        else -> StringFormatter.format(context.getString(AppStrings.days_ago_short_format), TimeUnit.MILLISECONDS.toDays(d))
    }
}

fun Long.formatRelativeTime(context: Context, useShortStrings: Boolean): CharSequence {
    // d is not clamped here. Anything up to 604_800_000 ms (7 days), including future times, takes
    // the relative path, which clamps it. Older times show only the absolute date.
    val d = System.currentTimeMillis() - this * 1000
    return if (d <= 604_800_000L) {
        if (useShortStrings) {
            getRelativeTimeShort(context)
        } else {
            getRelativeTimeLong(context)
        }
    } else {
        this.formatAbsoluteTime(context, false)
    }
}

/** [formatHashtagSmall], called as a function. */
fun CharSequence.formatHashtagSmall(): CharSequence = formatHashtagSmall
