/*
 * Shows who shared, liked, added or tweeted a feed item as an avatar face pile, a type badge, a
 * title and a subtitle. Either bind or bindReferredItems stores the item and section, builds a
 * list of items to show, and passes that list to the title, subtitle, face pile and badge
 * builders. Those builders also read the stored item and section, so they must run only after one
 * of the bind methods. Title and subtitle are spannable text with clickable author or magazine
 * links, whose colour is chosen from isInverted while the text is built.
 */
package flipboard.gui.section

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.ads.CustomTypefaceSpan
import app.res.AppStrings
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds
import flipboard.gui.FLTextView
import flipboard.gui.ViewUtils
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ItemFromServer
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import util.ObservableUtils
import util.StringFormatter

/**
 * A horizontal row that inflates its own child layout when constructed, so the child views below
 * exist from then on.
 */
class ItemActionBarAttribution



    : LinearLayout {

    // Child views are looked up by id through a delegate, so they resolve only after init has
    // inflated the layout into this view.
    private val avatarView: OverlappingFacePileView by ViewUtils.bindView(this,
            IdRes.attribution_avatar)
    private val badgeView: AttributionBadgeView by ViewUtils.bindView(this,
            IdRes.attribution_badge)
    private val titleView: FLTextView by ViewUtils.bindView(this,
            IdRes.attribution_title)
    private val subtitleView: FLTextView by ViewUtils.bindView(this,
            IdRes.attribution_subtitle)

    // Set by bind or bindReferredItems; reading either before a bind throws
    // UninitializedPropertyAccessException, which makes those methods the required first call.
    private lateinit var item: FeedItem
    private lateinit var section: Section

    // Read while spans are built, so inverted should be set before binding for link colours to
    // match the recoloured text.
    private var isInverted: Boolean = false

    // Only the XML-inflation constructor exists, so this view is created from a layout with
    // attributes.
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        // The two-argument inflate attaches the inflated children directly to this layout.
        LayoutInflater.from(context).inflate(ResourceIds.item_action_bar_attribution, this)

        orientation = LinearLayout.HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(DimenRes.attribution_avatar_size)
    }

    // Formats the string and marks the inserted argument as a clickable link in the ads typeface.
    // The span starts at the first "%s" and runs for the argument's length, e.g. format "in %s"
    // with "Tech" puts the span on 3..7. This requires a "%s" in the format and no earlier
    // specifier that changes the text length before it.
    private fun formatClickableText(formattedString: String, formatArgument: String, clickableSpan: FLTextUtil.ColoredClickableSpan): SpannableStringBuilder {
        val placeholders = formattedString.indexOf("%s")
        val formattedInput = StringFormatter.format(formattedString, formatArgument)
        val placeholderEnd = placeholders + formatArgument.length
        val richText = SpannableStringBuilder(formattedInput)
        richText.setSpan(clickableSpan, placeholders, placeholderEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        richText.setSpan(CustomTypefaceSpan(FlipboardManager.instance.getAdsTypeface()), placeholders, placeholderEnd, 0)
        return richText
    }

    // Splices the argument in by hand instead of formatting, so spans already on formatArgument
    // (typeface, handle colour, links) survive. The +2 skips the two "%s" characters; e.g. "by
    // %s!" gives prefix "by ", the argument, then "!". The resource must contain "%s".
    private fun formatResourceText(formattedStringResource: Int, formatArgument: CharSequence): SpannableStringBuilder {
        val formattedString = context.resources.getString(formattedStringResource)
        val placeholders = formattedString.indexOf("%s")
        val richText = SpannableStringBuilder()
        richText.append(formattedString.subSequence(0, placeholders))
        richText.append(formatArgument)
        richText.append(formattedString.subSequence(placeholders + 2, formattedString.length))
        return richText
    }

    // One face for the original author when any item is a retweet whose original has a display
    // name; otherwise one face per item that has a display name, so the list can be empty.
    private fun getFacePileItems(items: List<FeedItem>): List<OverlappingFacePileView.FaceItem> {
        var attPile: OverlappingFacePileView.FaceItem?

        //If the attribution is a retweet return the original item
        val retweetItem = items.firstOrNull{it.isRetweetText}
        val originalItem: ItemFromServer? = if(retweetItem != null && retweetItem.isRetweetText)
            retweetItem.findOriginal() else null

        if(originalItem != null && originalItem.authorDisplayName != null) {
            attPile = OverlappingFacePileView.FaceItem(originalItem.authorDisplayName!!, originalItem.authorImage?.smallestAvailableUrl)
            return listOf(attPile)
        }
        //Otherwise return all items if they have author information
        else {
            val attPileItems: MutableList<OverlappingFacePileView.FaceItem> = ArrayList()
            for (item in items) {
                if(item.authorDisplayName != null) {
                    attPile = OverlappingFacePileView.FaceItem(item.authorDisplayName!!, item.authorImage?.smallestAvailableUrl)
                    attPileItems.add(attPile)
                }
            }
            return attPileItems
        }
    }

    // Mostly branches on the bound item's primaryItem, not on the list; the list only decides the
    // last group by its first item, so it must be non-empty. Returns null when no case matches,
    // and the caller then shows no subtitle.
    private fun getSubtitleText(items: List<FeedItem>): CharSequence? {
        val firstItem = items.first()
        val selectedItem = item.primaryItem

        if (selectedItem.isRetweetText) {
            val displayName = selectedItem.authorDisplayName
            // For a retweet with an empty or null name the name itself is returned unchanged;
            // otherwise the author is styled plainly when already in this section, or as a section
            // link.
            var authorText: CharSequence? = if(!displayName.isNullOrEmpty()) {
                if(isAuthorInSection(selectedItem, section)) {
                    val sb = SpannableStringBuilder(displayName)
                    sb.setSpan(CustomTypefaceSpan(FlipboardManager.instance.getAdsTypeface()), 0, sb.length,0)

                    if (selectedItem.authorUsername != null) {
                        sb.append(" ")
                        sb.append(makeHandleSpan(selectedItem.authorUsername!!))
                    }
                    formatResourceText(AppStrings.retweet_attribution_format, sb)
                }
                else {
                    // When no author text can be built the whole subtitle is null rather than a
                    // format with an empty slot.
                    val handle = getAuthorText(selectedItem) ?: return null
                    formatResourceText(AppStrings.retweet_attribution_format, handle)
                }
            } else { displayName }
            return authorText
        }
        else if(selectedItem.isAttributionTweet && selectedItem.findOriginal() != selectedItem) {
            val original: FeedItem = selectedItem.findOriginal()
            val sb = SpannableStringBuilder(original.authorDisplayName ?: "")
            sb.setSpan(CustomTypefaceSpan(FlipboardManager.instance.getAdsTypeface()), 0, sb.length,0)
            if (original.authorUsername != null) {
                sb.append(" ")
                sb.append(makeHandleSpan(original.authorUsername!!))
            }
            return formatResourceText(AppStrings.tweet_attribution_format, sb)
        }
        else {

            // An added story links to the magazine only when the link has a non-blank title and
            // points to a different section than the one shown; otherwise the generic added text
            // is used.
            if (firstItem.isAttributionAdd) {
                val link = firstItem.magazineSectionLink
                val title = link?.title
                if (link != null && !title.isNullOrBlank()) {
                    //If attribution link in same section, don't make it a link
                    if(section.remoteId != link.remoteid) {
                        val color = if(isInverted) { ObservableUtils.getColor(context, BackgroundResources.inverted_text_color) }
                        else { ObservableUtils.resolveColor(context, ColorRes.link_color) }

                        val magazineSpan =  MagazineLinkSpan(color, link, this)
                        val linkFormat = context.resources.getString(AppStrings.added_to_magazine_format)
                        return formatClickableText(linkFormat, title, magazineSpan)
                    }
                }
                return context.resources.getString(AppStrings.added_story)
            }
            else if (firstItem.isAttributionLike) {
                return context.resources.getString(AppStrings.liked_story)
            }
            else if (firstItem.isAttributionTweet) {
                // A non-empty short summary of the author's section replaces the generic tweeted
                // text.
                var summary = firstItem.authorSectionLink?.shortSummary
                if (!summary.isNullOrEmpty()) {
                    return summary
                }
                else {
                    return context.resources.getString(AppStrings.tweeted_story)
                }
            }
        }
        return null
    }

    // Formats the handle through a resource format and colours the whole result with the handle
    // colour.
    private fun makeHandleSpan(twitterHandle: String): SpannableString {
        val handleFormat = context.getString(AppStrings.twitter_handle_format)
        val handleText = StringFormatter.format(handleFormat, twitterHandle)
        val handleSpan = SpannableString(handleText)
        val color = ObservableUtils.resolveColor(context, ColorRes.handle_text_color)
        handleSpan.setSpan(ForegroundColorSpan(color), 0, handleSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return handleSpan
    }

    // Returns a section link for the author unless the link's remoteid contains the current
    // section's id; a null remoteid makes the check not true, so it still links. Without a section
    // link, the plain display name is returned, which can be null.
    private fun getAuthorText(feedItem: FeedItem): CharSequence? {
        val link = feedItem.authorSectionLink
        if (link != null && link.remoteid?.contains(section.remoteId) != true) {
            val color = if(isInverted) { ObservableUtils.getColor(context, BackgroundResources.inverted_text_color) }
            else { ObservableUtils.resolveColor(context, ColorRes.link_color) }
            return FLTextUtil.createSectionLinkText(feedItem.authorDisplayName, listOf(link), section, null, "layout", color, null)
        }
        else {
            return feedItem.authorDisplayName
        }
    }

    // Note the direction: the section's id must contain the author's link id, the reverse of the
    // test in getAuthorText. A missing link or id gives false.
    private fun isAuthorInSection(feedItem: FeedItem, section: Section): Boolean {
        val sectionId = feedItem.authorSectionLink?.remoteid
        return (sectionId != null && section.remoteId.contains(sectionId))
    }

    // The first matching type wins in the order add, like, tweet; an item with none hides the
    // badge.
    private fun setBadge(feedItem: FeedItem) {
        var attribution: AttributionBadgeView.AttributionType? = null

        if (feedItem.isAttributionAdd) { attribution = AttributionBadgeView.AttributionType.ADD }
        else if (feedItem.isAttributionLike) { attribution = AttributionBadgeView.AttributionType.LIKE }
        else if (feedItem.isAttributionTweet) { attribution = AttributionBadgeView.AttributionType.TWEET }

        if(attribution!=null)
        {
            badgeView.setAttribution(attribution)
            badgeView.setVisibility(View.VISIBLE)
        }
        else
        {
            badgeView.setVisibility(View.GONE)
        }
    }

    // Builds the title in this order: a retweet names the first item's original author; a status
    // added with a distinct original names that original; an attribution tweet with a distinct
    // original names the bound item's author; otherwise one item gives its author and multiple
    // items give "first author and others". Handles appear after names where a username exists.
    fun getTitleText(items: List<FeedItem>): CharSequence {
        val title = SpannableStringBuilder()
        val firstItem = items.first()
        val selectedItem = item.primaryItem

        // Build Spannable title

        if (selectedItem.isRetweetText) {
            val originalItem = firstItem.findOriginal()
            title.append(getAuthorText(originalItem))
            if (originalItem.authorUsername != null) {
                title.append(" ")
                title.append(makeHandleSpan(originalItem.authorUsername!!))
            }
        }
        else if (item.isStatus && item.isAttributionAdd && item.findOriginal() != item) {
            val originalItem = item.findOriginal()
            if(originalItem.authorDisplayName != null) {
                title.append(getAuthorText(originalItem))
            }
            if (originalItem.authorUsername != null) {
                title.append(" ")
                title.append(makeHandleSpan(originalItem.authorUsername!!))
            }
        }
        else if (firstItem.isAttributionTweet && selectedItem.findOriginal() != selectedItem) {

            // Inside the current section the author name is plain styled text, since linking to
            // the section already shown would be pointless.
            if(isAuthorInSection(item, section)) {
                var authorName = if(item.authorDisplayName == null) { "" } else { item.authorDisplayName }
                var sb = SpannableStringBuilder(authorName)
                sb.setSpan(CustomTypefaceSpan(FlipboardManager.instance.getAdsTypeface()), 0, sb.length,0)
                title.append(sb)
            }
            else {
                if(item.authorDisplayName != null) {
                    title.append(getAuthorText(item))
                }
            }
            if (item.authorUsername != null) {
                title.append(" ")
                title.append(makeHandleSpan(item.authorUsername!!))
            }
        }
        else {
            // Only a tweet attribution adds the handle after a single author's name.
            if (items.size == 1) {
                val handle: CharSequence? = getAuthorText(firstItem)

                if (handle != null) {
                    title.append(handle)
                    if (firstItem.isAttributionTweet && firstItem.authorUsername != null) {
                        title.append(" ")
                        title.append(makeHandleSpan(firstItem.authorUsername!!))
                    }
                }
            }
            else if (items.size > 1) {
                //Create Author names
                val authorName = firstItem.authorDisplayName
                if(authorName != null && authorName.isNotEmpty()) {
                    // Two items pick the "one other" format; three or more pick the "others"
                    // format.
                    val joinerMessage: Int = when {
                        items.size > 2 -> AppStrings.author_and_others_format
                        else -> AppStrings.author_and_one_other_format
                    }
                    title.append(StringFormatter.format(
                            resources.getString(joinerMessage), authorName, items.size - 1))
                    // The span position is found by searching the formatted text for the name, so
                    // it lands on the first occurrence of that name.
                    val firstAuthorStart = title.indexOf(authorName)
                    val color = if(isInverted) { ObservableUtils.getColor(context, BackgroundResources.inverted_text_color) }
                    else { ObservableUtils.resolveColor(context, ColorRes.link_color) }
                    title.setSpan(AuthorLinkSpan(color, firstItem, this),
                            firstAuthorStart,
                            firstAuthorStart + authorName.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    title.setSpan(CustomTypefaceSpan(FlipboardManager.instance.getAdsTypeface()), firstAuthorStart,  firstAuthorStart + authorName.length,0)
                }
            }
        }

        return title
    }

    // Shows referrers of the item; with no referredByItems, or an empty list, the whole view is
    // hidden. The first referrer decides the mode and the badge.
    fun bindReferredItems(section: Section, item: FeedItem) {
        var feedItem = item
        this.item = feedItem
        this.section = section

        val referredItems = feedItem.referredByItems
        // firstOrNull() gives null for an empty list, so the check below covers both a missing
        // and an empty list.
        val displayAttributionItem = referredItems?.firstOrNull()

        if (referredItems != null && displayAttributionItem != null) {
            visibility = View.VISIBLE

            val shortSummary: CharSequence? = displayAttributionItem.authorSectionLink?.shortSummary
            val displayAttributionItems: List<FeedItem>

            // When the first referrer has neither text nor summary, referrers are grouped: keep
            // those of the first one's type, then keep the first of each username. E.g. [like A,
            // like B, add C, like A] gives [like A, like B]. Otherwise only the first referrer is
            // shown.
            if (displayAttributionItem.plainText.isNullOrEmpty() && shortSummary.isNullOrEmpty()) {
                val filteredAttributionItems: MutableList<FeedItem> = ArrayList()

                for (item in referredItems) {
                    if (item.type == displayAttributionItem.type)
                        filteredAttributionItems.add(item)
                }

                // The set accepts null, so all items without a username collapse to the first such
                // item.
                val authorNames = HashSet<String?>()
                val filteredAttributionAuthors = ArrayList<FeedItem>()

                for (item in filteredAttributionItems) {
                    if (authorNames.add(item.authorUsername)) {
                        filteredAttributionAuthors.add(item)
                    }
                }

                displayAttributionItems = (filteredAttributionAuthors)
            } else {
                displayAttributionItems = listOf<FeedItem>(displayAttributionItem)
            }

            titleView.setText(getTitleText(displayAttributionItems))
            FLTextUtil.enableLinkClicks(titleView, 1)

            // Link clicks are enabled only for a subtitle with spans (the builders above); a plain
            // String has no links.
            val subtitleText = getSubtitleText(displayAttributionItems)
            // Link clicks are enabled only for a subtitle with spans (the builders above); a plain
            // String has no links.
            if (subtitleText is Spanned) {
                FLTextUtil.enableLinkClicks(subtitleView, 1)
            }
            subtitleView.setText(subtitleText)
            avatarView.setFacePileList(getFacePileItems(displayAttributionItems))
            // The listener captures this bind's list, so a later bindReferredItems replaces it.
            avatarView.setOnClickListener { v -> onAttributionClick(displayAttributionItems, this, v) }
            setBadge(displayAttributionItem)
        }
        else {
            visibility = View.GONE
        }

    }

    // Shows attribution for the item itself, or for its original when it is a status whose primary
    // item is an added story. Visibility, link clicks and the avatar listener are left as they
    // are.
    fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        var displayAttributionItems:  List<FeedItem> = listOf(item)

        //If status use original item
        if(item.isStatus && item.primaryItem.isAttributionAdd && item.findOriginal() != item) {
            displayAttributionItems = listOf(item.findOriginal())
        }

        titleView.setText(getTitleText(displayAttributionItems))
        subtitleView.setText(getSubtitleText(displayAttributionItems))
        avatarView.setFacePileList(getFacePileItems(displayAttributionItems))
        // The badge follows the first display item, which is the original in the status case.
        setBadge(displayAttributionItems.first())
    }

    // Setting recolours both text views at once and passes the flag to them; spans already built
    // keep their colour until the next bind.
    var inverted: Boolean
        get() = isInverted
        set(value) {
            isInverted = value
            val color = if (isInverted) { ObservableUtils.getColor(context, BackgroundResources.inverted_text_color) }
            else { ObservableUtils.resolveColor(context, ColorRes.primary_text_color) }

            listOf(titleView, subtitleView).forEach{
                it.setTextColor(color)
                it.setInverted(isInverted)
            }
        }

    // Opens the author's section with source "layout", doing nothing when the item has no section
    // link. Drawing applies only the colour from getLinkColor.
    class AuthorLinkSpan(color: Int, private val item: FeedItem, private val attribution: ItemActionBarAttribution) : FLTextUtil.ColoredClickableSpan(color) {
        override fun onClick(widget: View) {
            // open the author's section

            val link = item.authorSectionLink
            if (link != null) {
                SectionLinkOpener.create(link).open(attribution.context, "layout")
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.setColor(getLinkColor())
        }
    }

    // Opens the linked magazine section with source "layout"; drawing applies only the colour from
    // getLinkColor.
    class MagazineLinkSpan(color: Int, private val link: FeedSectionLink, private val attribution: ItemActionBarAttribution) : FLTextUtil.ColoredClickableSpan(color) {
        override fun onClick(view: View) {
            SectionLinkOpener.create(link).open(attribution.context, "layout")
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.setColor(getLinkColor())
        }
    }

    companion object {
        /**
         * Opens the author's section only when exactly one item is shown; with several faces a tap
         * does nothing, and an item without a section link also does nothing.
         */
        private fun onAttributionClick(displayAttributionItems: List<FeedItem>, attribution: ItemActionBarAttribution, view: View) {
            if (displayAttributionItems.size == 1) {
                displayAttributionItems.firstOrNull()?.authorSectionLink?.let {
                    SectionLinkOpener.create(it).open(attribution.context, "layout")
                }
            }
        }

    }
}
