/*
 * Builds each feed row's view, in code or from an item view, and binds one list entry to it. Most
 * simple kinds extend TextRowViewHolder, a two-line row whose show sets the title, an optional
 * subtitle and the tap. Content kinds extend ContentItemViewHolder, which binds an item view and
 * sends whole-row taps through its open hook. Each bind casts the entry to the kind its holder
 * expects, so an entry of another kind throws ClassCastException. Taps go to the
 * SectionActionHandler, and ad rows report placement and clicks to a SectionView.AdListener when
 * they have one.
 */
package feed.adapter

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.SectionActionHandler
import app.quaravan.QuaraVanView
import app.res.AppStrings
import app.res.DimenRes
import app.res.R
import feed.adapter.SectionFeedAdapter.Companion.ViewType
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.SectionItemCardView
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.service.BriefingAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads.ViewContextUtils
import app.res.ResourceIds
import flipboard.gui.section.item.ChildItemView
import flipboard.gui.section.item.MagazineListAdapter
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StoryboardHeroItemView
import flipboard.gui.section.item.VideoItemView
import helpers.ItemActions
import app.community.SectionHeaderView
import app.topic.TopicHeaderView

/**
 * The rows of the vertical feed in their plainest working form: a title line and a subtitle line,
 * built in code, and the tap that the entry's kind leads to.
 */
abstract class TextRowViewHolder(parent: ViewGroup, titleSizeSp: Float = 17f) : FeedViewHolder(row(parent.context)) {
    /**
     * Children are read by index, so they must stay in the order row adds them: title first,
     * subtitle second.
     */
    protected val titleView: TextView = (itemView as ViewGroup).getChildAt(0) as TextView
    protected val subtitleView: TextView = (itemView as ViewGroup).getChildAt(1) as TextView

    init {
        // Only the title size varies by subclass; the subtitle's 13sp is fixed in row.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSizeSp)
    }

    protected fun show(title: CharSequence?, subtitle: CharSequence? = null, onClick: ((View) -> Unit)? = null) {
        titleView.text = title
        subtitleView.text = subtitle
        // Null and empty both hide the subtitle, so a one-line entry leaves no blank gap under its
        // title.
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        itemView.setOnClickListener(onClick)
        // Needed because setOnClickListener(null) removes the listener but leaves the view
        // clickable. Without this line, a row recycled from a tappable entry would still react to
        // presses.
        itemView.isClickable = onClick != null
    }

    companion object {
        /**
         * Lives in the companion because it runs as the superclass constructor argument, before
         * the holder's own fields exist. At density 2.0 the padding is 32px left and right and
         * 16px top and bottom.
         */
        private fun row(context: Context): View {
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            return LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding / 2, padding, padding / 2)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(TextView(context))
                addView(TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f) })
            }
        }
    }
}

/**
 * A content item in the item view of its kind ([content]; a post's card by default: image, title,
 * source and excerpt), [heightRes] high (its own height where 0); a tap opens it, a tap on its flip
 * button flips it into a magazine.
 */
open class ContentItemViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActionHandler,
    heightRes: Int = DimenRes.item_card_height,
    private val content: ChildItemView = SectionItemCardView(parent.context)
) : FeedViewHolder(content.view.apply {
        /**
         * A heightRes of 0 means wrap content; any other value is read as a dimension resource in
         * pixels.
         */
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (heightRes == 0) ViewGroup.LayoutParams.WRAP_CONTENT else resources.getDimensionPixelSize(heightRes))
    }) {

    override fun bind(packageItem: ListItem, section: Section) {
        val item = (packageItem as SpecialItem).item()
        content.bind(null, section, item.legacyItem)
        // Set on every bind, so a recycled row opens its current item and not the one it showed
        // before.
        itemView.setOnClickListener { open(item, it) }
        // The activity is looked up from the tapped view at tap time, and the item's legacy form
        // is flipped with the layout origin.
        content.setClickListener(0, View.OnClickListener { ItemActions.flipItem(ViewContextUtils.getActivity(it), section, item.legacyItem, "layout") })
    }

    // Subclasses override this to change what a whole-row tap opens; the flip button's handling
    // does not pass through here.
    protected open fun open(item: ValidItem<FeedItem>, view: View) = actionHandler.openArticle(item, view, "layout")
}

class ItemPostViewHolder private constructor(parent: ViewGroup, actionHandler: SectionActionHandler, heightRes: Int) :
    ContentItemViewHolder(parent, actionHandler, heightRes) {
    companion object {
        /**
         * ITEM_POST_SMALL gets the small card height, and every other view type gets the regular
         * height.
         */
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActionHandler) =
            ItemPostViewHolder(parent, actionHandler, if (viewType == ViewType.ITEM_POST_SMALL) DimenRes.item_card_height_small else DimenRes.item_card_height)
    }
}

/**
 * Status items, like image and intro items, use the default post card at the regular card height.
 */
class ItemStatusViewHolder private constructor(parent: ViewGroup, actionHandler: SectionActionHandler) : ContentItemViewHolder(parent, actionHandler) {
    companion object {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActionHandler) = ItemStatusViewHolder(parent, actionHandler)
    }
}

/** A video as its row ([VideoItemView]): its picture, title, publisher and length. */
class ItemVideoViewHolder private constructor(parent: ViewGroup, actionHandler: SectionActionHandler) :
    ContentItemViewHolder(parent, actionHandler, 0, VideoItemView(parent.context)) {
    companion object {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActionHandler) = ItemVideoViewHolder(parent, actionHandler)
    }
}

class ItemImageViewHolder private constructor(parent: ViewGroup, actionHandler: SectionActionHandler) : ContentItemViewHolder(parent, actionHandler) {
    companion object {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActionHandler) = ItemImageViewHolder(parent, actionHandler)
    }
}

class ItemIntroViewHolder(parent: ViewGroup, actionHandler: SectionActionHandler) : ContentItemViewHolder(parent, actionHandler)

/**
 * A link to a section as its row ([SectionLinkItemView]: the section's picture, name, author and
 * description, its follow button and the item's action bar); a tap opens the section.
 */
open class ItemSectionViewHolder(
    section: Section?, parent: ViewGroup, private val actionHandler: SectionActionHandler,
    content: ChildItemView = LayoutInflater.from(parent.context).inflate(ResourceIds.section_link_item_view, parent, false) as SectionLinkItemView
) : ContentItemViewHolder(parent, actionHandler, DimenRes.item_card_height, content) {
    override fun open(item: ValidItem<FeedItem>, view: View) {
        // An item that is not a SectionLinkItem, or one without a section link, falls back to
        // opening as an article.
        val link = (item as? SectionLinkItem<*>)?.sectionLink
        if (link != null) actionHandler.openSectionLink(link) else actionHandler.openArticle(item, view, "layout")
    }
}

/** A link to a storyboard as its hero ([StoryboardHeroItemView]). */
class ItemSectionStoryboardViewHolder(parent: ViewGroup, section: Section, actionHandler: SectionActionHandler) :
    ItemSectionViewHolder(section, parent, actionHandler, StoryboardHeroItemView(parent.context))

class FranchiseSingleViewHolder(parent: ViewGroup, actionHandler: SectionActionHandler) : ItemSectionViewHolder(null, parent, actionHandler)

/** Several section links of a franchise, one line each. */
class FranchiseCarouselViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : TextRowViewHolder(parent) {
    override fun bind(packageItem: ListItem, section: Section) {
        val entry = packageItem as FranchiseCarouselItem
        // Entries that are not section links are dropped, and a link without a title shows its
        // remote id. Example: links titled News and Sports give the subtitle "News · Sports".
        val links = entry.items().mapNotNull { (it as? SectionLinkItem<*>)?.sectionLink }
        show(entry.franchise.title, links.joinToString(" · ") { it.title ?: it.remoteId }) {
            // Opens only the first link. With no links the tap does nothing, but the row stays
            // clickable because a listener is still set.
            links.firstOrNull()?.let { actionHandler.openSectionLink(it) }
        }
    }
}

/** The first items of a home carousel page as one cover; a tap opens the first. */
class HomeCarouselCoverViewHolder(parent: ViewGroup, parentSection: Section?, section: Section, private val actionHandler: SectionActionHandler) :
    TextRowViewHolder(parent, 22f) {
    override fun bind(packageItem: ListItem, section: Section) {
        val items = (packageItem as GroupItem).items()
        // The first item's title is the headline, and the other items' titles follow one per line,
        // skipping untitled ones. Items A, B and C give a subtitle of B and C on two lines; a
        // single item leaves the subtitle empty, so it is hidden.
        show(items.firstOrNull()?.legacyItem?.title, items.drop(1).mapNotNull { it.legacyItem.title }.joinToString("\n")) { view ->
            items.firstOrNull()?.let { actionHandler.openArticle(it, view, "layout") }
        }
    }
}

class GroupHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : TextRowViewHolder(parent, 20f) {
    override fun bind(packageItem: ListItem, section: Section) {
        val franchise = (packageItem as GroupHeaderItem).franchise
        // The header is tappable only when the franchise has a section link; otherwise a null
        // listener leaves it as plain text.
        show(franchise.title, null, franchise.sectionLink?.let { link -> { _: View -> actionHandler.openSectionLink(link) } })
    }
}

class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : TextRowViewHolder(parent, 15f) {
    override fun bind(packageItem: ListItem, section: Section) {
        val link = (packageItem as SectionLinkListItem).franchise.sectionLink
        // The see-more label is always shown, but without a link the row does not respond to taps.
        show(itemView.context.getString(AppStrings.see_more), null, link?.let { { _: View -> actionHandler.openSectionLink(it) } })
    }
}

/** An item the user hid; a tap opens the muted sources to take it back. */
class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : TextRowViewHolder(parent, 15f) {
    override fun bind(packageItem: ListItem, section: Section) {
        // Every hidden entry leads to the mute screen; nothing in the entry is read.
        show(itemView.context.getString(AppStrings.item_hidden)) { actionHandler.openMuteActivity() }
    }
}

/** The header of a feed: the section's title and description; a tap opens the section's page. */
open class FeedHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler?) : TextRowViewHolder(parent, 26f) {
    override fun bind(packageItem: ListItem, section: Section) {
        // A topic header entry shows its parent section when it has one. Every other entry, and a
        // topic header without a parent, shows the bound section.
        val shown = (packageItem as? TopicFeedHeaderItem)?.parentSection ?: section
        // A null handler, as FeedHeaderTodayViewHolder passes, leaves the header without a tap.
        show(shown.title, shown.description, actionHandler?.let { handler -> { _: View -> handler.openSectionPage("layout") } })
    }
}

/** The header of a section's feed ([SectionHeaderView]): its title, its author's description, its picture and counts. */
open class SectionHeaderViewHolder(parent: ViewGroup) : FeedViewHolder(SectionHeaderView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {
    // Reads only the section; the list entry is ignored.
    override fun bind(packageItem: ListItem, section: Section) = (itemView as SectionHeaderView).bindSection(section)
}

class FeedHeaderMagazineViewHolder(parent: ViewGroup, actionHandler: SectionActionHandler) : SectionHeaderViewHolder(parent)

class FeedHeaderPackageViewHolder(parent: ViewGroup, actionHandler: SectionActionHandler) : FeedHeaderViewHolder(parent, actionHandler)

class FeedHeaderPackageCondensedViewHolder(parent: ViewGroup, actionHandler: SectionActionHandler) : FeedHeaderViewHolder(parent, actionHandler)

class FeedHeaderProfileViewHolder(parent: ViewGroup, actionHandler: SectionActionHandler) : FeedHeaderViewHolder(parent, actionHandler)

/**
 * The header of a topic's feed ([TopicHeaderView]): the topic's name, follower count, follow or
 * personalize button and menu; the topic space shows the subsections' tabs over it.
 */
class FeedHeaderTopicViewHolder(parent: ViewGroup, private val subsectionsBarState: QuaraVanView.ParcelState?, actionHandler: SectionActionHandler) :
    FeedViewHolder(TopicHeaderView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {
    override fun bind(packageItem: ListItem, section: Section) {
        // Passes both the shown section (the parent when present) and the bound section. The
        // subsections bar state given at construction is handed over again on every bind.
        val header = packageItem as TopicFeedHeaderItem
        (itemView as TopicHeaderView).bindSection(header.parentSection ?: section, section, "layout", header.subsections, subsectionsBarState, null)
    }
}

class FeedHeaderCommunityViewHolder(parent: ViewGroup, actionHandler: SectionActionHandler) : SectionHeaderViewHolder(parent)

class FeedHeaderTodayViewHolder(parent: ViewGroup) : FeedHeaderViewHolder(parent, null)

class SponsorHeaderViewHolder(parent: ViewGroup) : TextRowViewHolder(parent, 13f) {
    override fun bind(packageItem: ListItem, section: Section) {
        // Shows only the sponsor's display name, with no subtitle and no tap.
        show((packageItem as SponsorHeaderItem).authorDisplayName)
    }
}

/** The package's share action, last in its feed. */
class FeedActionsViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : TextRowViewHolder(parent, 15f) {
    override fun bind(packageItem: ListItem, section: Section) {
        show(itemView.context.getString(AppStrings.share_label)) { actionHandler.openSectionPage("layout") }
    }
}

/** The gap between two block entries: the divider decoration paints it. */
class DividerViewHolder(parent: ViewGroup) : FeedViewHolder(View(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
}) {
    override fun bind(packageItem: ListItem, section: Section) {}
}

/** A card of recommended topics or magazines: the item's title. */
open class RecommendedItemsViewHolder(parent: ViewGroup) : TextRowViewHolder(parent, 19f) {
    override fun bind(packageItem: ListItem, section: Section) {
        val items = mutableListOf<ValidItem<FeedItem>>()
        // Collects every item the entry yields. Items A, B and C show A over "B · C", and untitled
        // items are left out of the subtitle.
        packageItem.forEachItem(Int.MAX_VALUE) { items += it }
        show(items.firstOrNull()?.legacyItem?.title, items.drop(1).mapNotNull { it.legacyItem.title }.joinToString(" · "))
    }
}

class RecommendedTopicsViewHolder(context: Context, parent: ViewGroup, availableHeight: Int) : RecommendedItemsViewHolder(parent)

/** Magazines recommended to the reader, side by side in a list ([MagazineListAdapter]); a tap on one opens it. */
class RecommendedMagazinesViewHolder private constructor(parent: ViewGroup) : FeedViewHolder(RecyclerView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    /**
     * Lays the magazines out side by side in reading order, not reversed.
     */
    layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
}) {
    override fun bind(packageItem: ListItem, section: Section) {
        val items = mutableListOf<FeedItem>()
        // A new MagazineListAdapter is built on each bind, so the inner list always holds the
        // current entry's magazines.
        packageItem.forEachItem(Int.MAX_VALUE) { items += it.legacyItem }
        (itemView as RecyclerView).adapter = MagazineListAdapter(section, items)
    }

    companion object {
        fun create(parent: ViewGroup, usageTracker: SectionViewUsageTracker, actionHandler: SectionActionHandler) = RecommendedMagazinesViewHolder(parent)
    }
}

/** An ad in the feed: the ad item's title; a tap is the ad's click. */
open class AdViewHolder(parent: ViewGroup, private val listener: SectionView.AdListener? = null) : TextRowViewHolder(parent) {
    override fun bind(packageItem: ListItem, section: Section) {
        val ad = (packageItem as AdItem<*>).holder().ad
        // Without a listener, the ad row is plain text and reports neither clicks nor placement.
        show(ad.item?.title, itemView.context.getString(AppStrings.sponsored), listener?.let { l -> { view: View -> l.onAdClick(ad, view) } })
        // Runs on every bind, including rebinds of the same ad after scrolling, so the listener
        // sees repeats.
        listener?.onAdPlaced(ad)
    }
}

/** An MRAID ad in the feed: its script in an [MraidAdItemView], whose ad-choices icon reports the ad; shown, the view logs its impression. */
class AdMraidViewHolder private constructor(parent: ViewGroup) : FeedViewHolder(FrameLayout(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {
    override fun bind(packageItem: ListItem, section: Section) {
        val ad = (packageItem as AdItem<*>).holder().ad
        // Treats the ad's height as dp, falling back to 250 when it has none, scales it to pixels
        // and adds twice the overflow dimension. Example: a height of 100 at density 3.0 with a
        // 12px overflow gives 300 + 24 = 324, which toInt truncates to whole pixels.
        val height = (ad.item?.size?.height ?: 250) * itemView.resources.displayMetrics.density + 2 * itemView.resources.getDimensionPixelSize(R.dimen.item_space_overflow)
        val frame = itemView as FrameLayout
        // A recycled frame still holds the previous ad's view; clearing it first keeps exactly one
        // ad view per row.
        frame.removeAllViews()
        // Shown once its page has loaded, after the measurement session that the load posts.
        frame.addView(MraidAdItemView(frame.context).apply {
            onMraidViewLoaded = { FlipboardManager.instance.runAfterLaunch { setActive(true) } }
            bind(null, section, ad.item)
        }, ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
    }

    companion object {
        fun create(parent: ViewGroup, adManager: BriefingAdManager) = AdMraidViewHolder(parent)
        fun createFullPage(parent: ViewGroup, adManager: BriefingAdManager, fullPage: Boolean) = AdMraidViewHolder(parent)
    }
}

class AdVastViewHolder private constructor(parent: ViewGroup) : AdViewHolder(parent) {
    companion object {
        fun create(parent: ViewGroup, adManager: BriefingAdManager, section: Section) = AdVastViewHolder(parent)
    }
}

class AdConstructedNativeViewHolder private constructor(parent: ViewGroup, listener: SectionView.AdListener) : AdViewHolder(parent, listener) {
    companion object {
        fun create(parent: ViewGroup, listener: SectionView.AdListener, isDfp: Boolean, availableHeight: Int) = AdConstructedNativeViewHolder(parent, listener)
    }
}

/** Room kept for an ad or item still loading: an empty row. */
class AdShadowViewHolder(parent: ViewGroup) : FeedViewHolder(View(parent.context).apply {
    /**
     * Zero height and an empty bind keep the slot invisible whatever the entry holds.
     */
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
}) {
    override fun bind(packageItem: ListItem, section: Section) {}
}
