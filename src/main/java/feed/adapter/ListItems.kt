/*
 * Models the entries of a section's vertical list, each tagged with the view type its holder
 * needs. Content entries (SpecialItem for one item, GroupItem for several) expose their items
 * through forEachItem and itemCount, and ItemListUtils uses these to flatten or count them. Frame
 * entries such as headers, dividers and ads hold no items and count zero. The marker interfaces
 * carry the ad rules: AdInsertable receives the eligibility flag that AdSlotItem later reports,
 * and GroupedItem marks items inside a franchise. ListEntryFactory turns one content item into an
 * entry by its class and size.
 */
package feed.adapter

import feed.adapter.SectionFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * One entry of a section's vertical feed: a content item, a group of them, an ad, or a piece of the
 * feed's frame (header, divider, actions). [viewType] picks the view holder that shows it.
 */
abstract class ListItem(private val viewType: ViewType) {
    fun viewType() = viewType

    /** Entries that stand apart as blocks (ads, headers); two of them get a spacer between. */
    open fun isDivider() = false

    /** The content items the entry holds, counted for ad pacing. */
    open fun itemCount() = 0

    /**
     * Whether the entry wants the list's usual gap above it; spacers, see-more links and empty ad
     * slots turn it off.
     */
    open fun hasTopSpacing() = true

    /**
     * The same for the gap below; group headers, spacers and empty ad slots turn it off.
     */
    open fun hasBottomSpacing() = true

    /** Runs [action] on at most [limit] of the content items the entry holds. */
    open fun forEachItem(limit: Int, action: (ValidItem<FeedItem>) -> Unit) {}
}

/** An entry after which an ad may be placed; a brand safe ad only once its content gave the keys for it. */
interface AdSlotItem {
    fun isReadyForBrandSafetyAd(): Boolean
}

/** An entry whose content items give the keys for a brand safe ad placed after it. */
interface AdInsertable {
    fun setAdEligible(eligible: Boolean)
}

/** An entry that may sit inside a group (a franchise); an ad is never placed between two of a group. */
interface GroupedItem {
    val isInGroup: Boolean
}

/** An entry that gets no top spacing when it opens the feed. */
interface ListItemWithoutPrevious

/** An entry for one content item. */
open class SpecialItem(
    viewType: ViewType,
    private val item: ValidItem<FeedItem>,
    val group: FranchiseItem<FeedItem>? = null,
    val number: Int? = null
) : ListItem(viewType), AdSlotItem, AdInsertable, GroupedItem {
    /**
     * Starts false, so the entry reports that it is not ready for a brand safe ad until
     * setAdEligible(true) is called.
     */
    private var adEligible = false

    fun item() = item

    override val isInGroup get() = group != null

    override fun itemCount() = 1

    override fun forEachItem(limit: Int, action: (ValidItem<FeedItem>) -> Unit) {
        // The entry holds a single item, so any positive limit yields it once and a limit of zero
        // or less yields nothing.
        if (limit > 0) action(item)
    }

    override fun setAdEligible(eligible: Boolean) {
        adEligible = eligible
    }

    override fun isReadyForBrandSafetyAd() = adEligible
}

/** An entry for several content items shown together. */
open class GroupItem(viewType: ViewType, private val items: List<ValidItem<FeedItem>>) :
    ListItem(viewType), AdSlotItem, AdInsertable {
    private var adEligible = false

    fun items() = items

    override fun itemCount() = items.size

    /**
     * take keeps the first limit items in order: with five items and a limit of 2, only the first
     * two reach action. take throws IllegalArgumentException on a negative limit.
     */
    override fun forEachItem(limit: Int, action: (ValidItem<FeedItem>) -> Unit) = items.take(limit).forEach(action)

    override fun setAdEligible(eligible: Boolean) {
        adEligible = eligible
    }

    override fun isReadyForBrandSafetyAd() = adEligible
}

/** The first items of a home carousel page, shown as one cover. */
class CarouselItem(items: List<ValidItem<FeedItem>>) : GroupItem(ViewType.ITEM_HOME_CAROUSEL_COVER, items), ListItemWithoutPrevious {
    companion object {
        /** Articles with an image make the cover. */
        fun isCarouselCandidate(item: ValidItem<FeedItem>) = item is PostItem && item.legacyItem.image != null
    }
}

class FranchiseCarouselItem(val franchise: FranchiseItem<FeedItem>, links: List<ValidItem<FeedItem>>) :
    GroupItem(ViewType.FRANCHISE_CAROUSEL, links)

/**
 * The link arrives as a ValidItem of any type; the cast to ValidItem<FeedItem> cannot be checked
 * at run time because of type erasure, and the annotation silences that warning.
 */
@Suppress("UNCHECKED_CAST")
class FranchiseSingleItem(val franchise: FranchiseItem<FeedItem>, link: ValidItem<*>) :
    SpecialItem(ViewType.FRANCHISE_SINGLE, link as ValidItem<FeedItem>)

class GroupHeaderItem(val franchise: FranchiseItem<FeedItem>, val hasButtonLink: Boolean) : ListItem(ViewType.GROUP_HEADER) {
    override fun hasBottomSpacing() = false
}

/** "See more" under a group, opening the group's section. */
class SectionLinkListItem(val franchise: FranchiseItem<FeedItem>) : ListItem(ViewType.SEE_MORE) {
    override fun hasTopSpacing() = false
}

/** An item hidden by the user (muted, flagged), shown as a placeholder that can undo it. */
class ItemReplacement(val original: SpecialItem, val index: Int) : ListItem(ViewType.HIDDEN_ITEM)

/** A gap between two block entries. */
class SpacerItem : ListItem(ViewType.DIVIDER) {
    /**
     * Shares the DIVIDER view type with DividerItem, but it keeps isDivider false and drops both
     * gaps.
     */
    override fun hasTopSpacing() = false
    override fun hasBottomSpacing() = false
}

/** A divider line in the feed. */
class DividerItem : ListItem(ViewType.DIVIDER) {
    override fun isDivider() = true
}

/** Room kept for an entry that is still loading. */
class PlaceholderItem : ListItem(ViewType.AD_SHADOW)

class SponsorHeaderItem(val authorDisplayName: String, val authorImage: ValidImage?) :
    ListItem(ViewType.SPONSOR_HEADER), ListItemWithoutPrevious {
    override fun isDivider() = true
}

class ProfileFeedHeaderItem : ListItem(ViewType.FEED_HEADER_PROFILE), ListItemWithoutPrevious {
    override fun isDivider() = true
}

class TopicFeedHeaderItem(val parentSection: Section?, val subsections: List<ValidSectionLink>?, val isParentFollowed: Boolean) :
    ListItem(ViewType.FEED_HEADER_TOPIC), ListItemWithoutPrevious {
    override fun isDivider() = true
}

class CommunityFeedHeaderItem : ListItem(ViewType.FEED_HEADER_COMMUNITY), ListItemWithoutPrevious {
    override fun isDivider() = true
}

/** The package's actions (share, flip), last in its feed. */
class ActionsItem(val section: Section) : ListItem(ViewType.FEED_ACTIONS) {
    override fun isDivider() = true
}

/** An ad placed in the feed, with the holder that loaded it. */
abstract class AdItem<T : AdManager.AdHolder>(viewType: ViewType, private val holder: T) : ListItem(viewType) {
    /**
     * A count kept with the ad; anyone can read it, but it changes only through
     * setExtraItemsBeforeAd.
     */
    var extraItemsBeforeAd = 0
        private set

    fun holder() = holder

    /**
     * Returns the same holder as holder().
     */
    fun getAdHolder() = holder

    fun setExtraItemsBeforeAd(count: Int) {
        extraItemsBeforeAd = count
    }

    override fun isDivider() = true
}

class NoAd(holder: AdManager.AdHolder) : AdItem<AdManager.AdHolder>(ViewType.AD_NO_AD, holder) {
    /**
     * An empty ad slot: unlike other ads it is not a block, and it asks for no gap above or below.
     */
    override fun isDivider() = false
    override fun hasTopSpacing() = false
    override fun hasBottomSpacing() = false
}

/**
 * Shares AD_VAST with VastAd, so both are shown by the same kind of holder.
 */
class PlayableVideoAd(holder: AdManager.AdHolder) : AdItem<AdManager.AdHolder>(ViewType.AD_VAST, holder)

/**
 * The view type is fixed at construction. An ad item flagged isMraidFullBleed gets the full page
 * type; a false flag or a missing item gets AD_MRAID.
 */
class MraidAd(holder: AdManager.AdHolder) :
    AdItem<AdManager.AdHolder>(if (holder.ad.item?.isMraidFullBleed == true) ViewType.AD_MRAID_FULL_PAGE else ViewType.AD_MRAID, holder)

class DfpNativeAd(holder: AdManager.AdHolder) : AdItem<AdManager.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE_DFP, holder)

class StoryboardAd(holder: AdManager.AdHolder) : AdItem<AdManager.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, holder)

class NativeAd(holder: AdManager.AdHolder) : AdItem<AdManager.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE, holder)

class VastAd(holder: AdManager.AdHolder) : AdItem<AdManager.AdHolder>(ViewType.AD_VAST, holder)

/** The entry that shows a content item, by its kind and size. */
object ListEntryFactory {
    fun create(
        size: ValidItem.Size?,
        item: ValidItem<FeedItem>,
        section: Section,
        parentSection: Section?,
        nglFeedConfig: NglFeedConfig?,
        recyclerViewWidth: Int,
        recyclerViewHeight: Int,
        group: FranchiseItem<FeedItem>?,
        number: Int?,
        coverMatchesMainItem: Boolean
    ): ListItem? {
        // The first matching class wins. A PostItem of size Large gets ITEM_POST_LARGE and one of
        // size null gets ITEM_POST_MEDIUM. A VideoItem of any size other than Small, Large
        // included, gets ITEM_VIDEO_MEDIUM.
        val viewType = when (item) {
            is SectionCoverItem<*> -> if (section.isPackage) ViewType.FEED_HEADER_PACKAGE else ViewType.FEED_HEADER_MAGAZINE
            is SectionLinkItem<*> -> if (item.legacyItem.isStoryBoard) ViewType.ITEM_SECTION_STORYBOARD else ViewType.ITEM_SECTION
            is VideoItem<*> -> if (size == ValidItem.Size.Small) ViewType.ITEM_VIDEO_SMALL else ViewType.ITEM_VIDEO_MEDIUM
            is PostItem<*> -> when (size) {
                ValidItem.Size.Small -> ViewType.ITEM_POST_SMALL
                ValidItem.Size.Large -> ViewType.ITEM_POST_LARGE
                else -> ViewType.ITEM_POST_MEDIUM
            }
            else -> return null
        }
        // Items of any other class leave through the else branch with null, so no entry is made;
        // group and number pass through unchanged to the entry.
        return SpecialItem(viewType, item, group, number)
    }
}

/** The content items of a list of entries. */
object ItemListUtils {
    /**
     * Flattens in entry order. Int.MAX_VALUE lifts the limit, so every item of every entry is
     * collected, and frame entries add nothing.
     */
    fun validItems(entries: List<ListItem>): List<ValidItem<FeedItem>> =
        entries.flatMap { entry -> ArrayList<ValidItem<FeedItem>>().also { list -> entry.forEachItem(Int.MAX_VALUE) { list += it } } }

    fun feedItems(entries: List<ListItem>): List<FeedItem> = validItems(entries).map { it.legacyItem }

    /**
     * Sums itemCount: one per SpecialItem, the list size per GroupItem, and zero for frame entries
     * and ads. Two SpecialItems and a GroupItem of 3 give 5.
     */
    fun countItems(entries: List<ListItem>): Int = entries.sumOf { it.itemCount() }
}

/** A row that does work (starts a video, loads more) once the list stops scrolling. */
interface ScrollAwareViewHolder {
    fun onScrollIdle()
}

/** The row of one list entry. */
abstract class FeedViewHolder(view: android.view.View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
    /**
     * Called with the entry to show; the entry's view type decided which holder subclass receives
     * it.
     */
    abstract fun bind(packageItem: ListItem, section: Section)
}
