/*
 * Turns a section's content items into the flat entry list a RecyclerView shows, and builds the
 * view holder for each entry's view type. addItem and flushPendingItems pass items to
 * addItemWithHeaders and addItemsFor, sometimes after holding back a magazine cover or the first
 * home-carousel items. Those two add headers, group entries, numbers and spacers, and notify the
 * inserted range. insertAdIfPossible later places ads at indices chosen by findAdInsertIndex, and
 * getBrandSafetyInfo collects targeting data from entries past that point. The items list is
 * shared by all of these and by DividerDecoration, which reads it by adapter position; reset
 * clears it along with the pending state.
 */
package feed.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.FlipLogger
import app.ads.SectionActionHandler
import app.ads2.AdHelper
import app.ads2.BrandSafetyTargetingKeys
import app.ads2.destroyAdView
import app.ads2.isBrandSafeAd
import app.button.ButtonLinkOpener
import app.res.ColorRes
import app.res.DimenRes
import app.quaravan.QuaraVanView
import feed.adapter.SectionFeedAdapter.Companion.ViewType.*
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ItemCore
import flipboard.model.NglFeedConfig
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage
import flipboard.service.AdManager
import flipboard.service.BriefingAdManager
import flipboard.service.FeedUpdater
import flipboard.service.Section
import util.addIfNotNull
import util.ColorUtils

/**
 * This class handles conversions from [ValidItem] to [ListItem] and dispatching them to the appropriate [RecyclerView.ViewHolder].
 *
 * This class will add special items to the list as defined in [ListItem]. These don't map 1-1 with content items, but are instead
 * used for special items like dividers, group headers, and actions.
 */
class SectionFeedAdapter(
        private val context: Context,
        private val layoutManager: LinearLayoutManager,
        private val adManager: BriefingAdManager,
        private val section: Section,
        private val parentSection: Section?,
        private val subsections: List<ValidSectionLink>?,
        private val subsectionsBarState: QuaraVanView.ParcelState?,
        private val actionHandler: SectionActionHandler,
        private val adEventHandler: SectionView.AdListener,
        private val nglFeedConfig: NglFeedConfig?,
        private val isInHomeCarousel: Boolean,
        private val recyclerViewWidth: Int,
        private val recyclerViewHeight: Int,
        private val sectionViewUsageTracker: SectionViewUsageTracker
) : RecyclerView.Adapter<FeedViewHolder>() {
    /**
     * Magazine cover held by addItem until the next item arrives, so it can be compared with that
     * item before either is added. flushPendingItems adds it if nothing follows. A second cover
     * arriving first replaces it without adding it.
     */
    private var pendingCoverItem: SectionCoverItem<FeedItem>? = null
    /**
     * True when the held cover's mainItem id equals the id of the item added right after it.
     * createListEntry passes it to ListEntryFactory for every later entry, not only the cover,
     * until reset or the next cover.
     */
    private var coverMatchesMainItem = false
    /**
     * Its positions index this adapter's items, and reset clears the positions it has recorded.
     */
    val decoration = DividerDecoration()
    /**
     * Entries in display order. Every adapter position indexes this list, and each change to it is
     * followed by the matching notify call.
     */
    private val items = ArrayList<ListItem>()
    /**
     * First home-carousel items, held until three carousel candidates arrive or a non-candidate
     * ends the batch.
     */
    private val pendingItems = ArrayList<ValidItem<FeedItem>>()
    /**
     * Cleared once the first home-carousel batch is resolved, either into a CarouselItem or into
     * ordinary entries; only reset sets it again.
     */
    private var awaitingFirstBatch = true
    /**
     * List index of the first single non-cover entry, or -1 until one is added. Numbering of the
     * first ten items counts from here.
     */
    private var firstItemIndex: Int = -1
    /**
     * Gap in pixels around standalone entries. DividerDecoration uses it for its bands, and
     * onCreateViewHolder subtracts it from the height it gives some holders.
     */
    val itemSpacing: Int = context.resources.getDimensionPixelSize(DimenRes.feedItemSpacing)

    /**
     * && binds tighter than ||, so a package section always qualifies, and any other section must
     * be outside the home carousel and shareable. flushPendingItems runs this on every call.
     */
    private fun addActionsItem() {
        val index = items.size
        if (section.isPackage || !isInHomeCarousel && section.meta.canShare) {
            appendEntry(ActionsItem(section))
            // appendEntry may put a SpacerItem before the entry, so the range can cover one or two
            // inserted entries.
            notifyItemRangeInserted(index, items.size - index)
            Companion.logger.debug("%s", "[${section.title}] + $index (PackageActions)")
        }
    }

    /**
     * Adds one content item, plus the section's leading entries when the list is still empty: a
     * sponsor header, then either a hero cover (adapted or built with nglFeedConfig overrides) or
     * a section header. Notifies one range, starting at the old list end, for everything added.
     */
    private fun addItemWithHeaders(
            validItem: ValidItem<FeedItem>
    ) {
        // Leading entries are decided only by the list being empty at this call, not by the item
        // itself.
        val startIndex = items.size
        val isFirstInSection = startIndex == 0

        val sponsorCount = if (isFirstInSection) addSponsorHeader(section) else 0

        // With an nglFeedConfig, any first item gets a hero cover. Without one, only magazines do,
        // and only when the first item is not itself a cover; a cover then takes the plain path
        // below.
        val createSelfHeroHeader = isFirstInSection && nglFeedConfig != null

        val createComputedHeroHeader = isFirstInSection && section.isMagazine && validItem !is SectionCoverItem<*>

        // Hero covers are skipped when a parent section exists. The when below yields the number
        // of entries added for the item, and that number is added to the sponsor count.
        val count = if (parentSection == null && (createSelfHeroHeader || createComputedHeroHeader)) {
            // Create a hero header for the section.
            val marqueeImage = nglFeedConfig?.headerImageURL?.let { ValidImage.create(url = it) }
            // Each override is null when the config or its field is missing; the cover's or
            // section's own value is then used.
            val marqueeAuthorLink = nglFeedConfig?.headerAuthorRemoteId?.let { ValidSectionLink(remoteid = it) }
            val marqueeAuthorImage = nglFeedConfig?.headerAuthorAvatarURL?.let { ValidImage.create(smallURL = it) }
            val item = when (validItem) {
                is SectionCoverItem<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    validItem as SectionCoverItem<FeedItem>

                    // Config values win over the cover's own. For example, a config with only
                    // headerDescription keeps the cover's image and author but replaces its
                    // description.
                    val image = marqueeImage ?: validItem.image
                    val description = nglFeedConfig?.headerDescription
                            ?: validItem.description
                    val item = validItem.copy<FeedItem>(
                            image = image,
                            description = description,
                            author = validItem.author.copy(
                                    authorDisplayName = nglFeedConfig?.headerAuthorName ?: validItem.authorDisplayName,
                                    authorSectionLink = marqueeAuthorLink ?: validItem.authorSectionLink,
                                    authorImage = marqueeAuthorImage ?: validItem.authorImage
                            )
                    )
                    // The original validItem is not added separately because it is this cover.
                    items.addItemsFor(item)
                }
                else -> {
                    // No cover item comes with these posts, so build one from the section's data.
                    val authorName = nglFeedConfig?.headerAuthorName ?: section.meta.authorDisplayName
                    val item = FeedItem().apply {
                        type = "synthetic-section-cover"
                        authorDisplayName = authorName
                    }
                    // Wraps the synthetic FeedItem so it can be passed as a SectionCoverItem; the
                    // other constructor arguments are fixed values.
                    val itemCore = ItemCore("synthetic-section-cover", null, item, null, false, null, null,
                            "default", null, null, null, false)
                    val coverItem = SectionCoverItem<FeedItem>(
                            itemCore,
                            section.remoteId,
                            section.title ?: "",
                            marqueeImage,
                            null,
                            nglFeedConfig?.headerDescription ?: section.description,
                            AuthorCore(
                                    authorDisplayName = authorName,
                                    authorSectionLink = marqueeAuthorLink
                                            ?: section.userId?.let { ValidSectionLink(remoteid = "flipboard/user%2F$it") },
                                    authorImage = marqueeAuthorImage ?: section.meta.authorImage?.toValidImage(),
                                    authorUsername = section.meta.authorUsername
                            )
                    )
                    // Adds the synthetic cover, then the real item, and counts the entries of
                    // both. In the home carousel, createListEntry drops the synthetic cover for
                    // non-package sections, so it counts 0.
                    items.addItemsFor(coverItem) + items.addItemsFor(validItem)
                }
            }
            sponsorCount + item
        } else {
            // Without a hero cover, the first entry outside the home carousel gets a header for
            // the parent section if there is one, else for this section. Sections that are not
            // profiles, topics or community groups get none.
            val count = if (isFirstInSection && !isInHomeCarousel) {
                // As we aren't adding a cover item to the list, we are just adding the section header itself.
                addSectionHeader(parentSection ?: section)
            } else 0
            sponsorCount + count + items.addItemsFor(validItem)
        }

        // count is 0 when nothing was added, for example when createListEntry dropped the item and
        // no header was added, so no empty range is notified.
        if (count > 0) {
            notifyItemRangeInserted(startIndex, items.size - startIndex)
        }
    }

    /**
     * An entry reporting isDivider() that is appended right after another such entry gets a
     * SpacerItem between them. removeItems and insertAdIfPossible apply the same spacer rule when
     * they change the list.
     */
    private fun appendEntry(entry: ListItem) {
        // Put a spacer between two consecutive dividers.
        if (entry.isDivider()) {
            val lastItem = items.lastOrNull()
            if (lastItem != null && lastItem.isDivider()) {
                items.add(SpacerItem())
            }
        }

        items += entry
    }

    /**
     * Maps an ad to its entry by testing conditions in order, and the first match wins. For
     * example, a native item with no unified native ad, not a storyboard, sub_type "magazine" and
     * not VAST reaches the last branch and becomes NoAd.
     */
    private fun createAdHolder(holder: AdManager.AdHolder): AdItem<AdManager.AdHolder> {
        val ad = holder.ad
        val item = ad.item
        val adView = holder.view
        // A missing item, an invalid ad or a no-ad response gives NoAd without changing the ad.
        return if (item == null || !ad.isValid || ad.isNoAd) {
            logger.debug("%s", "[${section.title}] ad is 'no-ad' or invalid")
            NoAd(holder)
        } else if (adView != null && (item.isVast && BriefingAdManager.isVastPlayable() || ad.isDfpVideoAd && BriefingAdManager.isDfpVideoPlayable())) {
            PlayableVideoAd(holder)
        } else if ((holder.ad.is300x250Mraid || holder.ad.is300x600Mraid || item.isMraidFullBleed) && holder.mraidView != null) {
            MraidAd(holder)
        } else if (item.isNativeAd && item.dfpUnifiedNativeAd != null) {
            DfpNativeAd(holder)
        } else if (item.isSponsoredStoryboard) {
            StoryboardAd(holder)
        } else if (item.isNativeAd && !(ad.sub_type == "magazine")) {
            NativeAd(holder)
        } else if (item.isVast) {
            VastAd(holder)
        } else {
            logger.debug("%s", "[${section.title}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item.type} | content item type: ${item.refersTo?.type})")
            // Rewrites the ad's own type, so later readers of ad_type treat it like a no-ad
            // response.
            ad.ad_type = "no-ad"
            NoAd(holder)
        }
    }

    /**
     * Returns null for a cover in the home carousel of a non-package section; otherwise returns
     * what ListEntryFactory builds, given the current coverMatchesMainItem.
     */
    private fun createListEntry(
            size: ValidItem.Size?,
            item: ValidItem<FeedItem>,
            group: FranchiseItem<FeedItem>? = null,
            number: Int? = null
    ): ListItem? {
        // Cover items are left out of the home carousel for most sections.
        if (isInHomeCarousel && !section.isPackage && item is SectionCoverItem<*>) {
            return null
        }

        return ListEntryFactory.create(
                size,
                item,
                section,
                parentSection,
                nglFeedConfig,
                recyclerViewWidth,
                recyclerViewHeight,
                group,
                number,
                coverMatchesMainItem
        )
    }

    /**
     * Scans from the last placed ad for the first AdSlotItem that meets all of these: at least
     * adPacing content items have passed, placing an ad after it does not split a group, the index
     * after it lies past lastShownItemIndex, and, with brand safety on, the slot is ready for a
     * brand-safe ad. Returns that slot's index plus one, or -1.
     */
    private fun findAdInsertIndex(
        lastShownItemIndex: Int,
        ad: Ad? = null
    ): Int {
        val actionDescription = if (ad != null) "Placing Ad" else "Requesting Ad"

        val lastPlacedAdIndex = adManager.lastPlacedAdIndex
        val adPacing = adManager.getAdPacing(section.remoteId)

        // Example: lastPlacedAdIndex 0, pacing 3, one item per entry, lastShownItemIndex 1. The
        // counts at entries 0 and 1 are 1 and 2, so an AdSlotItem at 2 (count 3) gives index 3.
        var count = 0
        // A negative lastPlacedAdIndex starts the scan at 0.
        for (i in lastPlacedAdIndex.coerceAtLeast(0) until itemCount) {
            val item = items[i]
            // Every entry adds its itemCount(), AdSlotItem or not, so pacing counts content items
            // rather than list positions.
            count += item.itemCount()

            if (item is AdSlotItem) {
                if (count < adPacing) {
                    logger.debug("%s", "[${section.title}] [$actionDescription] found ad safe item at $i, current count: $count")
                    continue
                }

                val nextItem = items.getOrNull(i + 1)
                // Two consecutive in-group entries mean the index after the slot is inside a
                // group, so the scan moves on.
                if (item is GroupedItem && item.isInGroup && nextItem is GroupedItem && nextItem.isInGroup) {
                    logger.debug("%s", "[${section.title}] [$actionDescription] found ad safe item at $i, cannot place ad at ${i + 1} because it's inside a group")
                    continue
                }

                // Only place ads below what the user has already seen.
                val nextInsertIndex = i + 1
                // Slots whose next index is at or before lastShownItemIndex are passed over, and
                // the scan keeps going.
                if (nextInsertIndex > lastShownItemIndex) {
                    if (AdHelper.isBrandSafetyEnabled()) {
                        // A null ad (the request path) never counts as brand safe, so slot
                        // readiness is not checked for it.
                        val isBrandSafeAd = ad != null && ad.isBrandSafeAd()

                        // A brand safety ad needs an item that is ready for it.
                        if (isBrandSafeAd && !item.isReadyForBrandSafetyAd()) {
                            logger.debug("%s", "[${section.title}] [$actionDescription] found ad safe item at $i, cannot place ad at $nextInsertIndex because it is outside of ad insertion range")
                            continue
                        }
                    }
                    logger.debug("%s", "[${section.title}] [$actionDescription] found ad safe item at $i, current count: $count (now eligible to place ad at $nextInsertIndex)")
                    return nextInsertIndex
                } else {
                    logger.debug("%s", "[${section.title}] [$actionDescription] found ad safe item at $i, cannot place ad at $nextInsertIndex because user has seen up to $lastShownItemIndex")
                }
            }
        }
        // Also returned when the list is empty or the scan starts past its end.
        return -1
    }

    // Returns the number of entries added for the item.
    private fun MutableList<ListItem>.addItemsFor(validItem: ValidItem<FeedItem>): Int {
        // Running count returned to the caller. Callers pass items as the receiver; the body mixes
        // receiver calls (add, size) with appendEntry, which writes to items directly.
        var itemCount = 0

        when (validItem) {
            // Handles grouped items; 1, 2 or many items with headers
            is FranchiseItem<*> -> if (!validItem.showAsSingleItem) {
                // Only groups not shown as a single item take this branch; the others fall through
                // to the single-item path below.
                @Suppress("UNCHECKED_CAST")
                validItem as FranchiseItem<FeedItem>
                // A carousel needs the "carousel" style and more than one section-link child. For
                // example, two links with that style give one FranchiseCarouselItem.
                val isFranchiseCarousel = validItem.items.filterIsInstance<SectionLinkItem<*>>().let {
                    it.size > 1 && validItem.preferredLayoutStyle == "carousel"
                }
                // Carousel and single-link entries hold only the section-link children. The
                // group's other children get no entries, and no group header or see-more entry is
                // added.
                if (isFranchiseCarousel) {
                    // 2+ section links are rendered as a horizontally scrolling list
                    @Suppress("UNCHECKED_CAST")
                    add(FranchiseCarouselItem(validItem, validItem.items.filterIsInstance<SectionLinkItem<*>>() as List<ValidItem<FeedItem>>))
                    return 1
                } else if (validItem.items.filterIsInstance<SectionLinkItem<*>>().size == 1 && section.isPackage) {
                    // A single section link is shown on its own.
                    add(FranchiseSingleItem(validItem, validItem.items.filterIsInstance<SectionLinkItem<*>>().first()))
                    return 1
                } else {
                    // Add group header if the group has a title
                    if (!validItem.title.isNullOrBlank()) {
                        logger.debug("%s", "[${section.title}] + $size (GroupHeader: ${validItem.title})")
                        add(GroupHeaderItem(validItem, ButtonLinkOpener.hasButtonOpenableItem(validItem.legacyItem)))
                        itemCount++
                    }
                }

                // Sequence numbers for groups that ask for numbered items
                var sequenceNumber = 1
                // sequenceNumber advances only when a child produces an entry, so numbers stay
                // consecutive over skipped or dropped children.
                val shouldNumberItems = validItem.numbered

                // Add group items
                validItem.items.forEachIndexed { i, item1 ->
                    @Suppress("UNCHECKED_CAST")
                    item1 as ValidItem<FeedItem>
                    // Skip items the section filters out.
                    if (section.isItemRemoved(item1.legacyItem)) {
                        return@forEachIndexed
                    }
                    // Fall back to the group's size, then to large for the first item and small for the rest
                    val itemSize = item1.displaySize ?: validItem.displaySize ?: if (i == 0) ValidItem.Size.Large else ValidItem.Size.Small
                    // Size falls back to the child's own size, then the group's, then Large for
                    // the child at index 0 and Small for the rest. The index also counts removed
                    // children, so if the first child is removed, no child gets Large from this
                    // fallback.
                    createListEntry(itemSize, item1, validItem, if (shouldNumberItems) sequenceNumber else null)?.let {
                        logger.debug("%s", run {
                            val subtype = if (it is SpecialItem) ": ${it.item().type}" else ""
                            "[${section.title}] + $size (${it.javaClass.simpleName}$subtype)"
                        })
                        // A spacer added by appendEntry is not counted, so the returned count can
                        // be lower than the number of entries inserted.
                        appendEntry(it)
                        itemCount++
                        sequenceNumber++
                    }
                }

                // Add section link item to show "See more" for the group
                validItem.sectionLink?.let {
                    // Added whenever the group has a sectionLink, even if every child was skipped.
                    add(SectionLinkListItem(validItem))
                    itemCount++
                }
                return itemCount
            }
            else -> Unit
        }

        // Handles a single item
        if (firstItemIndex == -1 && validItem !is SectionCoverItem<*>) {
            // Set once, from the list size before this entry, so leading headers and covers move
            // the numbering base. Group children never set it.
            firstItemIndex = size
        }

        val numberFirst10Items = nglFeedConfig?.numberFirst10Items == true
        // for first 10 items of a numbered section, calculate the "position" of the article in the section using firstItemIndex
        val numberItem = if (numberFirst10Items && firstItemIndex != -1 && size < firstItemIndex + 10) {
            // Numbers count list positions from firstItemIndex. With firstItemIndex 2, entries
            // appended at sizes 2 to 11 get 1 to 10, and later ones get none. Any header, spacer
            // or ad in between takes a position and skips a number.
            size + 1 - firstItemIndex
        } else null
        // In numbered sections the item's own size is ignored: numbered entries are Large and all
        // others Small. Otherwise a missing size becomes Undefined.
        val itemSize = if (numberFirst10Items) {
            if (numberItem != null) ValidItem.Size.Large else ValidItem.Size.Small
        } else validItem.displaySize ?: ValidItem.Size.Undefined

        createListEntry(itemSize, validItem, number = numberItem)?.let {
            logger.debug("%s", run {
                val subtype = if (it is SpecialItem) ": ${it.item().type}" else ""
                "[${section.title}] + $size (${it.javaClass.simpleName}$subtype)"
            })
            appendEntry(it)
            itemCount++
        }
        return itemCount
    }

    /**
     * Adds at most one header: the first of profile, topic or community group that matches the
     * given section. Returns 1 if one was added, else 0. The topic header takes the adapter's
     * parentSection and subsections, not the argument.
     */
    private fun addSectionHeader(section: Section): Int {
        when {
            section.isProfile -> {
                logger.debug("%s", "[${section.title}] + ${items.size} (ProfileFeedHeader)")
                appendEntry(ProfileFeedHeaderItem())
                return 1
            }
            section.isTopic -> {
                logger.debug("%s", "[${section.title}] + ${items.size} (TopicFeedHeader)")
                appendEntry(TopicFeedHeaderItem(parentSection, subsections, parentSection?.isFollowing == true))
                return 1
            }
            section.isCommunityGroup -> {
                logger.debug("%s", "[${section.title}] + ${items.size} (CommunityFeedHeader)")
                appendEntry(CommunityFeedHeaderItem())
                return 1
            }
        }
        return 0
    }

    /**
     * Adds a header only for a sponsored author with a non-blank display name. Returns the number
     * of entries added.
     */
    private fun addSponsorHeader(section: Section): Int {
        val sponsoredAuthor = section.meta.sponsoredAuthor
        if (sponsoredAuthor != null) {
            val authorDisplayName = sponsoredAuthor.authorDisplayName
            if (!authorDisplayName.isNullOrBlank()) {
                logger.debug("%s", "[${section.title}] + ${items.size} (SponsorHeader)")
                val authorImage = sponsoredAuthor.authorImage?.toValidImage()
                appendEntry(SponsorHeaderItem(authorDisplayName, authorImage))
                return 1
            }
        }
        return 0
    }

    /**
     * Returns the adapter to its empty starting state so that addItem can start over, then
     * notifies a full change.
     */
    fun reset() {
        items.clear()
        pendingItems.clear()
        awaitingFirstBatch = true
        pendingCoverItem = null
        coverMatchesMainItem = false
        firstItemIndex = -1

        // Otherwise the recorded positions would refer to entries no longer in the list.
        decoration.clear()

        notifyDataSetChanged()
    }

    /**
     * Index of the first SpecialItem with this id, or of the first GroupItem containing it; -1 if
     * none.
     */
    fun indexOfItem(itemId: String): Int {
        items.forEachIndexed { index, listItem ->
            if (listItem is SpecialItem && listItem.item().id == itemId) {
                return index
            }
            if (listItem is GroupItem && listItem.items().any { it.id == itemId }) {
                return index
            }
        }
        return -1
    }

    /**
     * Collects brand-safety targeting from entries starting just before the next ad insert index.
     * Stops once getNglAdInsertionRange() qualifying slots have been counted, and returns null if
     * the list ends first. Each qualifying slot is marked ad eligible along the way.
     */
    fun getBrandSafetyInfo(lastShownItemIndex: Int): BrandSafetyTargetingKeys? {
        val tags = mutableSetOf<String>()
        val keywords = mutableSetOf<String>()
        val adjacentTopics = mutableSetOf<String>()
        val contentUrls = mutableSetOf<String>()
        var count = 0
        var sourceURL: String? = null
        var sourceURLTagContainsClean: Boolean? = null
        val minItemsBeforeShown = AdHelper.getNglAdInsertionRange()

        // A result of -1 starts the scan at 0 after the coercion below.
        val nextInsertIndex = findAdInsertIndex(lastShownItemIndex)
        logger.debug("%s", " >>> Brand Safety: Next Ad insert index starts at $nextInsertIndex")

        for (i in (nextInsertIndex - 1).coerceAtLeast(0) until itemCount) {
            val item = items[i]

            // Entries that are not AdInsertable add nothing, but the stop check after them still
            // runs.
            if (item is AdInsertable) {
                // Find the next entry that can take an ad.
                var nextIndex = i
                // Next AdInsertable entry after i, or null when none follows.
                var nextItem: ListItem?
                do {
                    nextIndex++
                    nextItem = items.getOrNull(nextIndex)
                } while (nextItem != null && nextItem !is AdInsertable)

                // A slot between two in-group entries is not counted and adds no data.
                if (!(item is GroupedItem && item.isInGroup && nextItem is GroupedItem && nextItem.isInGroup)) {
                    ++count
                    // Changes the entry itself, even if this call ends up returning null.
                    item.setAdEligible(true)

                    item.forEachItem(3) {
                        tags += it.legacyItem.brandSafetyTags
                        keywords += it.legacyItem.brandSafetyKeywords
                        adjacentTopics += it.legacyItem.brandSafetyAdjacentTopics
                        if (it.legacyItem.sourceURL != null) {
                            // sourceURL keeps the first non-null source URL seen. The clean flag
                            // comes from that same item and stays null if its tag set is empty.
                            if (sourceURL == null) {
                                sourceURL = it.legacyItem.sourceURL
                                if (it.legacyItem.brandSafetyTags.isNotEmpty()) {
                                    sourceURLTagContainsClean = it.legacyItem.brandSafetyTags.contains("b:clean")
                                }
                            }
                        }
                        contentUrls.addIfNotNull(it.legacyItem.sourceURL)
                        logger.debug("%s", " >>> Brand Safety item at $i: [${it.legacyItem.strippedTitle}], tags ${it.legacyItem.brandSafetyTags}, keywords ${it.legacyItem.brandSafetyKeywords}, adjacent topics ${it.legacyItem.brandSafetyAdjacentTopics}, content url ${it.legacyItem.sourceURL}")
                    }

                    // The following slot adds tags, keywords, topics and URLs but never sets
                    // sourceURL.
                    if (nextItem != null) {
                        nextItem.forEachItem(3) {
                            tags += it.legacyItem.brandSafetyTags
                            keywords += it.legacyItem.brandSafetyKeywords
                            adjacentTopics += it.legacyItem.brandSafetyAdjacentTopics
                            contentUrls.addIfNotNull(it.legacyItem.sourceURL)
                            // Logs only when the count has just reached the stopping value.
                            if (count == minItemsBeforeShown) {
                                logger.debug("%s", " >>> Brand Safety item at ${i + 1}: [${it.legacyItem.strippedTitle}], tags ${it.legacyItem.brandSafetyTags}, keywords ${it.legacyItem.brandSafetyKeywords}, adjacent topics ${it.legacyItem.brandSafetyAdjacentTopics}, content url ${it.legacyItem.sourceURL}")
                            }
                        }
                    }
                }
            }
            // Checked after every index, so a range of 0 or less returns after the first index,
            // possibly with empty sets.
            if (count >= minItemsBeforeShown) {
                logger.debug("%s", " >>> Brand Safety: Next Ad insert index ends at ${i + 1}")
                return BrandSafetyTargetingKeys(tags, keywords, adjacentTopics, contentUrls, sourceURL, sourceURLTagContainsClean)
            }
        }
        return null
    }

    // Returns the first content item among the completely visible entries.
    fun getFirstVisibleItem(): ValidItem<FeedItem>? {
        // The layout manager reports -1 when no item is completely visible, and the clamp then
        // starts the scan at 0.
        if (itemCount > 0) {
            val firstVisibleItem = (layoutManager.findFirstCompletelyVisibleItemPosition()).coerceIn(0, itemCount - 1)
            val lastVisibleItem = (layoutManager.findLastCompletelyVisibleItemPosition()).coerceIn(0, itemCount - 1)

            for (item in items.subList(firstVisibleItem, lastVisibleItem + 1)) {
                if (item is SpecialItem) {
                    return item.item()
                }
                if (item is GroupItem) {
                    // A GroupItem ends the search: it returns its first item, or null if it is
                    // empty.
                    return item.items().firstOrNull()
                }
            }
        }
        return null
    }

    /**
     * Widens the visible range by extraItemsThreshold on each side, then clamps it. For example,
     * visible positions 5 to 8 with threshold 2 in a 9-entry list give entries 3 to 8.
     */
    fun getVisibleEntries(extraItemsThreshold: Int = 0): List<ListItem> {
        val itemCount = itemCount
        if (itemCount == 0) {
            return emptyList()
        }

        val firstVisibleItem = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(0, itemCount - 1)
        val lastVisibleItem = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, itemCount - 1)

        // subList returns a view backed by items, so structural changes to items invalidate it;
        // getItemsCopy returns a snapshot instead.
        return items.subList(firstVisibleItem, lastVisibleItem + 1)
    }

    fun getItemsCopy() = items.toList()

    /**
     * Takes content items in feed order. Items the section removes are dropped, and so are covers
     * in the home carousel of non-package sections. Held items reach the list through later calls
     * or through flushPendingItems.
     */
    fun addItem(
            item: ValidItem<FeedItem>
    ) {
        // Skip items the section filters out.
        if (section.isItemRemoved(item.legacyItem)) {
            return
        }
        if (isInHomeCarousel && !section.isPackage && item is SectionCoverItem<*>) {
            return
        }

        // Collect pending home carousel items to render as a CarouselItem
        if (isInHomeCarousel && awaitingFirstBatch && pendingItems.size < 3) {
            // Every held item is a candidate, because the first non-candidate closes the batch.
            pendingItems.add(item)

            if (CarouselItem.isCarouselCandidate(item)) {
                // Three candidates become one CarouselItem. If two candidates are followed by a
                // non-candidate, all three go through addItemWithHeaders one by one instead.
                if (pendingItems.size == 3) {
                    val index = items.size
                    appendEntry(CarouselItem(pendingItems.toList()))
                    notifyItemRangeInserted(index, items.size - index)
                    awaitingFirstBatch = false
                    pendingItems.clear()
                }
            } else {
                // Add held items
                pendingItems.forEach { addItemWithHeaders(it) }
                pendingItems.clear()
                awaitingFirstBatch = false
            }
            // Cover items are held until the next item arrives.
        } else if (section.isMagazine && item is SectionCoverItem<*>) {
            // Magazine covers wait here; the next item decides coverMatchesMainItem before the
            // cover is added.
            @Suppress("UNCHECKED_CAST")
            pendingCoverItem = item as SectionCoverItem<FeedItem>
        } else {
            pendingCoverItem?.let {
                // Compared against the next item, whatever its kind.
                coverMatchesMainItem = (it.legacyItem.mainItem?.id == item.id)
                addItemWithHeaders(it)
            }
            pendingCoverItem = null
            // The cover goes first, so it gets the section's leading entries, then the item
            // follows.
            addItemWithHeaders(item)
        }

    }

    /**
     * Inserts one entry at index without filtering, headers, spacers or numbering; the size
     * defaults to Large. Nothing happens if createListEntry returns null. index must be between 0
     * and the list size.
     */
    fun insertItem(item: ValidItem<FeedItem>, index: Int) {
        val size = item.displaySize ?: ValidItem.Size.Large
        val entry = createListEntry(size, item)
        entry?.let {
            items.add(index, it)
            notifyItemInserted(index)
            logger.info("Successfully inserted an item at $index.")
        }
    }

    override fun getItemCount() = items.size

    /** Removes the entry of the item with [itemId], if the list holds one. */
    fun removeItem(itemId: String) {
        // For an id inside a GroupItem, the whole group entry is removed.
        val index = indexOfItem(itemId)
        if (index >= 0) removeItems(setOf(index))
    }

    /**
     * The ViewType ordinal is the view type; onCreateViewHolder maps it back with
     * values()[viewType].
     */
    override fun getItemViewType(position: Int) = items[position].viewType().ordinal

    /**
     * Adds everything still held, then a section header if the list is empty outside the home
     * carousel, then the actions entry. Each call runs addActionsItem again.
     */
    fun flushPendingItems() {
        // A cover flushed here is added without updating coverMatchesMainItem.
        pendingCoverItem?.let {
            addItemWithHeaders(it)
        }
        pendingCoverItem = null

        if (pendingItems.isNotEmpty()) {
            pendingItems.forEach {
                addItemWithHeaders(it)
            }
            pendingItems.clear()
        }

        // Covers a section whose items were all filtered or dropped; the header goes at index 0.
        if (items.size == 0 && !isInHomeCarousel) {
            if (addSectionHeader(parentSection ?: section) > 0) {
                notifyItemInserted(0)
            }
        }

        addActionsItem()
    }

    /**
     * Every SpecialItem whose legacy item equals replacement, or which the section now removes, is
     * swapped in place for an ItemReplacement that keeps the original entry and the given index.
     * Positions do not change.
     */
    fun replaceItem(index: Int, replacement: FeedItem?=null) {
        // Counts every entry, replaced or not, so it stays the list index of item.
        var itemsIndex = 0
        for (item in items) {
            if (item !is SpecialItem) {
                itemsIndex++
                continue
            }
            val feedItem = item.item().legacyItem
            val shouldBeRemoved = feedItem == replacement || section.isItemRemoved(feedItem)
            if (shouldBeRemoved) {
                items[itemsIndex] = ItemReplacement(item, index)
                notifyItemChanged(itemsIndex)
            }
            itemsIndex++
        }
    }

    /**
     * Puts back, in place, the original entry of each ItemReplacement the section no longer
     * removes, and notifies each changed position.
     */
    fun restoreOriginalItems() {
        // Does nothing until the section has items. Entries the section still filters out stay
        // replaced.
        if (!section.isItemsLoaded) return
        var i = 0
        for (item in items) {
            if (item is ItemReplacement) {
                // items the section filters out stay replaced
                if (section.isItemRemoved(item.original.item().legacyItem)){
                    i++
                    continue
                }
                items[i] = item.original
                notifyItemChanged(i)
            }
            i++
        }
    }

    override fun onBindViewHolder(holder: FeedViewHolder, position: Int) {
        val groupItem = items[position]
        holder.bind(groupItem, section)

        // load the next page once the bound item is close to the end of the section's items
        if (groupItem is SpecialItem) {
            val positionInFeed = groupItem.item().legacyItem.positionInFeed
            // Ask for more content once the bound item is within five of the last loaded item. For
            // example, with 20 items loaded the last index is 19, so binding the item at
            // positionInFeed 14 or later loads the next page. This runs on every bind; a load
            // already under way keeps another from starting.
            if (positionInFeed != null && positionInFeed + 5 >= section.items.size - 1) {
                FeedUpdater.loadMoreSection(section, true)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedViewHolder {
        // Height given to the recommended-topics and constructed native ad holders: the
        // RecyclerView's height minus one itemSpacing.
        val availableHeight = recyclerViewHeight - itemSpacing
        // viewType is a ViewType ordinal from getItemViewType, and this when lists every constant.
        return when (ViewType.values()[viewType]) {
            DIVIDER -> DividerViewHolder(parent)
            HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionHandler)
            SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            FEED_HEADER_MAGAZINE -> FeedHeaderMagazineViewHolder(parent, actionHandler)
            FEED_HEADER_PACKAGE ->  FeedHeaderPackageViewHolder(parent, actionHandler)
            FEED_HEADER_PACKAGE_CONDENSED ->  FeedHeaderPackageCondensedViewHolder(parent, actionHandler)
            FEED_HEADER_PROFILE ->  FeedHeaderProfileViewHolder(parent, actionHandler)
            FEED_HEADER_TOPIC -> FeedHeaderTopicViewHolder(parent, subsectionsBarState, actionHandler)
            FEED_HEADER_COMMUNITY ->  FeedHeaderCommunityViewHolder(parent, actionHandler)
            FEED_HEADER_TODAY -> FeedHeaderTodayViewHolder(parent)
            FEED_ACTIONS -> FeedActionsViewHolder(parent, actionHandler)
            FRANCHISE_CAROUSEL -> FranchiseCarouselViewHolder(parent, actionHandler)
            FRANCHISE_SINGLE -> FranchiseSingleViewHolder(parent, actionHandler)

            GROUP_HEADER -> GroupHeaderViewHolder(parent, actionHandler)
            RECOMMENDED_TOPICS_CARD -> RecommendedTopicsViewHolder(context, parent, availableHeight)
            RECOMMENDED_MAGAZINES_CARD -> RecommendedMagazinesViewHolder.create(parent, sectionViewUsageTracker, actionHandler)
            SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)


            ITEM_HOME_CAROUSEL_COVER -> HomeCarouselCoverViewHolder(parent, parentSection, section, actionHandler)
            ITEM_INTRO -> ItemIntroViewHolder(parent, actionHandler)
            ITEM_SECTION -> ItemSectionViewHolder(section, parent, actionHandler)
            ITEM_SECTION_STORYBOARD -> ItemSectionStoryboardViewHolder(parent, section, actionHandler)
            // The size variants share one factory, which receives the ViewType itself.
            ITEM_POST_SMALL, ITEM_POST_MEDIUM, ITEM_POST_LARGE, ITEM_POST_FULL_PAGE -> ItemPostViewHolder.create(section, ViewType.values()[viewType], parent, actionHandler)
            ITEM_STATUS_SMALL, ITEM_STATUS_MEDIUM, ITEM_STATUS_SECTION -> ItemStatusViewHolder.create(section, ViewType.values()[viewType], parent, actionHandler)
            ITEM_VIDEO_SMALL, ITEM_VIDEO_MEDIUM -> ItemVideoViewHolder.create(section, ViewType.values()[viewType], parent, actionHandler)
            ITEM_IMAGE, ITEM_IMAGE_FULL_PAGE -> ItemImageViewHolder.create(section, ViewType.values()[viewType], parent, actionHandler)
            AD_MRAID -> AdMraidViewHolder.create(parent, adManager)
            AD_MRAID_FULL_PAGE -> AdMraidViewHolder.createFullPage(parent, adManager, true)
            AD_VAST -> AdVastViewHolder.create(parent, adManager, section)
            AD_CONSTRUCTED_NATIVE ->AdConstructedNativeViewHolder.create(parent, adEventHandler, false, availableHeight)

            // The storyboard ad type reuses the section storyboard holder.
            AD_CONSTRUCTED_NATIVE_STORYBOARD -> ItemSectionStoryboardViewHolder(parent, section, actionHandler)
            AD_CONSTRUCTED_NATIVE_DFP -> AdConstructedNativeViewHolder.create(parent, adEventHandler, true, availableHeight)

            AD_SHADOW -> AdShadowViewHolder(parent)
            // No-ad entries get a holder around an empty View with visibility GONE, and its bind
            // does nothing.
            AD_NO_AD -> object : FeedViewHolder(View(parent.context).apply { visibility = View.GONE }) {
                override fun bind(packageItem: ListItem, section: Section) {
                }
            }
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    /**
     * Removes the entries at [indices], highest first, together with a divider that comes right before one of them.
     */
    fun removeItems(indices: Set<Int>) {
        // Goes highest first, so each removal keeps the lower indices still to process valid.
        // Indices out of range are ignored.
        indices.sortedDescending().forEach { position ->
            if (position < items.size) {
                // Neighbours are read before the entry is removed.
                val divPosition = position - 1
                val prevItem = items.getOrNull(divPosition)
                val nextItem = items.getOrNull(position + 1)
                // When the entry before is a real entry and a spacer follows, that spacer is
                // removed first. For example, removing 1 from [A, B, S, C] leaves [A, C].
                if (prevItem != null && prevItem !is SpacerItem && nextItem is SpacerItem) {
                    items.removeAt(position + 1)
                    logger.debug("%s", "[${section.title}] - ${position + 1} (removing DividerItem)")
                    notifyItemRemoved(position + 1)
                }


                val removedItem = items.removeAt(position)
                logger.debug("%s", "[${section.title}] - $position (removing ${removedItem.javaClass.simpleName})")

                notifyItemRemoved(position)

                // Remove the divider that preceded the item
                if (prevItem != null && prevItem is SpacerItem) {
                    // Otherwise a spacer before the entry is removed: removing 2 from [A, S, B]
                    // leaves [A]. At index 0 there is no entry before, so a following spacer
                    // stays.
                    items.removeAt(divPosition)
                    logger.debug("%s", "[${section.title}] - $divPosition (removing DividerItem)")
                    notifyItemRemoved(divPosition)
                }
            }
        }
    }

    /**
     * Places one ad, and its companion if it has one, at the next index findAdInsertIndex allows,
     * with spacers where needed, and advances the ad count. It then removes the WebView ads that
     * adManager reports before lastDistributedAdIndex. notifyBrandSafetyAdDropped runs only when a
     * brand-safe ad finds no index while brand safety is on.
     */
    fun insertAdIfPossible(adHolder: AdManager.AdHolder, lastDistributedAdIndex: Int, lastShownItemIndex: Int, floatingViewCoordinator: FloatingViewCoordinator, notifyBrandSafetyAdDropped: () -> Unit) {
        val lastPlacedAdIndex = adManager.lastPlacedAdIndex
        val minItemsBeforeShow = adHolder.ad.min_items_before_shown

        val currentFeedSize = items.size
        val ad = adHolder.ad

        logger.debug("%s", "[${section.title}] trying to place ad (lastPlacedAdIndex = $lastPlacedAdIndex, lastShownItemIndex = $lastShownItemIndex, minItemsBeforeShown = $minItemsBeforeShow, size = $currentFeedSize)")

        // For example, lastPlacedAdIndex 10 with min_items_before_shown 5 needs at least 15
        // entries; with 14, the call returns before any search.
        if (lastPlacedAdIndex + minItemsBeforeShow > currentFeedSize) {
            logger.debug("%s", "[${section.title}] not enough items in feed to place ad")
            return
        }

        var adInsertIndex = findAdInsertIndex(lastShownItemIndex, ad)
        if (adInsertIndex == -1) {
            // Report a brand safety ad that found no place
            if (AdHelper.isBrandSafetyEnabled() && ad.isBrandSafeAd()) {
                logger.debug("%s", "Brand Safety ad can't not be placed, as next insert index ${lastShownItemIndex + 1} has past the ad insertion range")
                notifyBrandSafetyAdDropped()
            }
            return
        }

        // adInsertIndex is at least 1 here, because findAdInsertIndex returns a slot index plus
        // one. nextItem is read before any insertion and is the entry that will follow the ad.
        val prevItem = items[adInsertIndex - 1]
        val nextItem = items.getOrNull(adInsertIndex)

        val contentItem = ad.item

        // count the content items placed since the last ad
        var groupedItemCount = 0
        // Counts the content items between the last placed ad and the insert point; the ad entry
        // stores how many exceed the minimum. For example, 7 items with a minimum of 5 store 2.
        items.subList(lastPlacedAdIndex.coerceAtLeast(0), adInsertIndex).forEach{
            groupedItemCount += it.itemCount()
        }

        var adEntry = createAdHolder(adHolder)
        adEntry.setExtraItemsBeforeAd(groupedItemCount - minItemsBeforeShow)
        // Advanced as soon as the entry is built, before it is inserted.
        adManager.advanceAdCount()

        // Separate the ad from a preceding divider
        if(prevItem.isDivider() && adEntry.isDivider()){
            // The spacer goes at the insert point and pushes the ad one index on, keeping two
            // entries that report isDivider() apart, as appendEntry does.
            items.add(adInsertIndex, SpacerItem())
            notifyItemInserted(adInsertIndex)
            adInsertIndex++
        }

        items.add(adInsertIndex, adEntry)
        notifyItemInserted(adInsertIndex)

        logger.debug("%s", "[${section.title}] + $adInsertIndex (${adEntry.javaClass.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${contentItem?.type} | content item type: ${contentItem?.refersTo?.type})")

        var currentIndex = adInsertIndex + 1

        // A companion goes right after the main ad and is converted by the same createAdHolder
        // rules.
        val dfpAd = ad.dfp_companion_ad
        if (dfpAd != null) {
            adEntry = createAdHolder(dfpAd)
            items.add(currentIndex, adEntry)

            logger.debug("%s", "[${section.title}] + $currentIndex (${adEntry.javaClass.simpleName} - ad type: ${dfpAd.ad.ad_type} / ${dfpAd.ad.sub_type} | item type: ${dfpAd.ad.item?.type} | content item type: ${dfpAd.ad.item?.refersTo?.type})")
            notifyItemInserted(currentIndex)
            currentIndex++
        }

        // Add trailing dividers if needed to maintain the space
        if(adEntry.isDivider() && nextItem != null && nextItem.isDivider()){
            // Compares the last inserted ad entry (the companion, if present) with the entry that
            // first sat at the insert point.
            items.add(currentIndex, SpacerItem())
            notifyItemInserted(currentIndex)
        }

        // Release the WebView ads placed before the last distributed ad once all items have been inserted.
        val webViewAdKeys = adManager.webViewAdKeysBefore(lastDistributedAdIndex)
        if (webViewAdKeys.isNotEmpty()) {
            val webViewAds = webViewAdKeys.map { items[it] }
            webViewAds.forEach {
                if (it is AdItem<*>) {
                    floatingViewCoordinator.removeFloatingView(it.holder().ad.position)
                    it.holder().destroyAdView()
                }
            }
            removeItems(webViewAdKeys)
        }
    }

    /**
     * Adds top and bottom gaps around entries and paints them in the divider colour. The top gap
     * is itemSpacing for standalone entries and the group spacing for in-group ones; the bottom
     * gap is itemSpacing.
     */
    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        private val spacing = context.resources.getDimensionPixelSize(DimenRes.feedGroupItemSpacing)
        private val paint = Paint().apply { color = ColorUtils.getColor(context, ColorRes.feedDivider) }
        /**
         * Positions that needed neither gap on a draw pass; the entry just below such a position
         * also gets a top band painted. Only clear() empties it, so positions stay recorded across
         * list changes until reset.
         */
        private val drawnPositions = mutableSetOf<Int>()

        /**
         * True for entries that are not GroupedItem, or that are grouped but not in a group.
         */
        private fun ListItem.isStandalone() = this !is GroupedItem || !isInGroup

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // A view with no adapter position gets no offsets.
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            val item = items[position]

            // Uses the same checks and sizes as the top band onDraw paints, so band and gap match.
            val topSpacing = if (needsTopSpacing(item, position)) {
                if (item.isStandalone()) itemSpacing else spacing
            } else 0

            val bottomSpacing = if (needsBottomSpacing(item, position)) itemSpacing else 0

            outRect.set(0, topSpacing, 0, bottomSpacing)
        }

        /**
         * True for a non-divider entry that wants top spacing and either is first in the list
         * (unless it is a ListItemWithoutPrevious) or follows one of the entry types listed below.
         */
        private fun needsTopSpacing(item: ListItem, position: Int): Boolean {
            if (!item.isDivider() && item.hasTopSpacing()) {
                val previousItem = items.getOrNull(position - 1)
                return when {
                    // The first entry gets spacing unless it opts out.
                    previousItem == null -> item !is ListItemWithoutPrevious

                    // Items in this list must be separated by a divider item.
                    previousItem is SpecialItem || previousItem is GroupItem || previousItem is AdItem<*>
                    || previousItem is GroupHeaderItem || previousItem is ItemReplacement || previousItem is SectionLinkListItem
                    || previousItem is PlaceholderItem ->
                        true

                    // Don't render spacing for other items.
                    else -> false
                }
            }
            return false
        }

        /**
         * Bottom gap only when this entry is not a divider, wants bottom spacing, and the next
         * entry is a divider.
         */
        private fun needsBottomSpacing(item: ListItem, position: Int): Boolean =
                !item.isDivider() && item.hasBottomSpacing()
                && items.getOrNull(position + 1)?.isDivider() == true

        /**
         * Paints only behind attached child views. The bands cover the gaps getItemOffsets leaves,
         * plus the extra top band for entries below recorded positions.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            if (childCount <= 0) {
                return
            }

            (0 until childCount).forEach { i ->
                // Iterate over views and draw rects for needed dividers.
                val view = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) {
                    return@forEach
                }

                val item = items[position]

                val right = parent.width.toFloat()
                val drawTopSpacing = needsTopSpacing(item, position)
                val drawBottomSpacing = needsBottomSpacing(item, position)
                // Remember items that don't draw anything.
                if (!drawBottomSpacing && !drawTopSpacing) {
                    drawnPositions += position
                }

                if (drawTopSpacing || (position - 1) in drawnPositions) {
                    // Measured from the view's top minus its top margin, so the band sits above
                    // the margin. The cast holds because RecyclerView.LayoutParams extends
                    // MarginLayoutParams.
                    val top = view.top.toFloat() - (view.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                    val topSpacing = if (item.isStandalone()) itemSpacing else spacing
                    canvas.drawRect(0f, top - topSpacing, right, top, paint)
                }

                if (drawBottomSpacing) {
                    // The band of itemSpacing starts below the view's bottom margin.
                    val top = view.bottom.toFloat() + (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                    val bottom = top + itemSpacing
                    canvas.drawRect(0f, top, right, bottom, paint)
                }
            }
        }

        /**
         * Called by reset; other changes to the list leave the old positions recorded.
         */
        fun clear() {
            drawnPositions.clear()
        }
    }

    companion object {
        /**
         * Size for items that bring none, exposed through getDefaultSize.
         */
        private val DEFAULT_SIZE = ValidItem.Size.Large
        private val logger = FlipLogger.getOrCreate("curated package")

        /**
         * Exhaustive over ViewType, so a new constant won't compile until it is listed here.
         * Returns false only for DIVIDER, GROUP_HEADER, AD_NO_AD and SEE_MORE. A viewType out of
         * range throws from values()[viewType].
         */
        fun isSupportedViewType(viewType: Int) = when (ViewType.values()[viewType]) {
            DIVIDER,
            GROUP_HEADER,
            AD_NO_AD,
            SEE_MORE -> false

            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE, FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_PROFILE, FEED_HEADER_TOPIC, FEED_HEADER_COMMUNITY,
            FEED_HEADER_TODAY,

            FEED_ACTIONS,
            FRANCHISE_CAROUSEL, FRANCHISE_SINGLE,
            ITEM_HOME_CAROUSEL_COVER, ITEM_INTRO,
            ITEM_SECTION, ITEM_SECTION_STORYBOARD,
            ITEM_POST_SMALL, ITEM_POST_MEDIUM, ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_STATUS_SMALL, ITEM_STATUS_MEDIUM, ITEM_STATUS_SECTION,
            ITEM_VIDEO_SMALL, ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE, ITEM_IMAGE_FULL_PAGE,
            AD_MRAID,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_SHADOW, AD_MRAID_FULL_PAGE,
            SPONSOR_HEADER,
            HIDDEN_ITEM,
            RECOMMENDED_TOPICS_CARD,
            RECOMMENDED_MAGAZINES_CARD -> true
        }

        fun getDefaultSize() = DEFAULT_SIZE

        /**
         * Ordinals are the adapter's view type ints, so the order of the constants fixes the
         * numbers getItemViewType returns. onCreateViewHolder and isSupportedViewType each handle
         * every constant.
         */
        enum class ViewType {
            DIVIDER,

            // Feed headers
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            FEED_HEADER_TODAY,

            // Package actions
            FEED_ACTIONS,

            // Franchise that groups a set of links
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,

            // Group header
            GROUP_HEADER,
            ITEM_HOME_CAROUSEL_COVER,
            ITEM_INTRO,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,

            // Normal posts
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,

            // Status items
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,

            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            RECOMMENDED_MAGAZINES_CARD,

            // Recommended sections
            RECOMMENDED_TOPICS_CARD,

            // Ads
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            AD_NO_AD,
            SPONSOR_HEADER,

            HIDDEN_ITEM,
            SEE_MORE;
        }
    }
}
