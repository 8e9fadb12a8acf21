/*
 * Turns a section's feed items into pages. groupItems takes items from the front of a list, picks
 * the largest layout that the page size and the run of items allow, and returns the items it
 * placed, so callers repeat it on what remains. Franchises are paged by looping over groupItems
 * until their items run out. Ad, companion, loading and end-of-feed pages always use the
 * single-item layout.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Makes the pages ([Group]) of a flipped section: the section's items in the layouts that fit the
 * page, a franchise over pages of its own, ad pages, and the loading and end-of-feed pages.
 */
object SectionGroups {
    /**
     * One item per page; also the fallback when no fitting layout has few enough areas.
     */
    fun singleItemTemplate(): SectionPageTemplate = template("single")

    /** Numbered sections (a top list) show their items a few to a page, each with its number. */
    fun numberedTemplate(): SectionPageTemplate = template("triple")

    /**
     * Throws NoSuchElementException if no default has that name, since first with a predicate
     * fails when nothing matches.
     */
    private fun template(name: String) = SectionTemplates.defaults.first { it.name == name }

    fun createLoadingGroup() = Group(null, singleItemTemplate(), emptyList(), Group.PageType.LOADING)

    fun createEndOfFeedGroup() = Group(null, singleItemTemplate(), emptyList(), Group.PageType.END_OF_FEED)

    fun createAdGroup(section: Section, adHolder: AdManager.AdHolder) =
        Group(section, singleItemTemplate(), adHolder.ad.item, Group.PageType.AD).also { it.ad = adHolder }

    /** A page of its own for the companion [item] of an ad. */
    fun createCompanionGroup(section: Section, item: FeedItem?) = Group(section, singleItemTemplate(), item, Group.PageType.AD)

    /** The pages of the franchise [item] (a group of items under one title), its items grouped as the section's are. */
    fun createFranchiseGroups(section: Section, item: FeedItem?, precedingGroups: List<Group>, width: Int, height: Int): List<Group> {
        val groups = ArrayList<Group>()
        // A null franchise, or one without items, yields no pages.
        var items = item?.items.orEmpty()
        while (items.isNotEmpty()) {
            // Earlier pages plus those made so far go in as preceding; a fresh template list is
            // passed each round, so the layouts used here are not collected.
            val (group, placed) = groupItems(section, items, precedingGroups + groups, ArrayList(), width, height, false)
            // Stopping when nothing was placed keeps the loop from spinning on the same items.
            if (group == null || placed.isEmpty()) break
            // item is non-null here, because a null franchise leaves items empty and the loop
            // never runs.
            group.franchiseMeta = Group.FranchiseMeta(item!!)
            groups += group
            // Removal is by equality, so every copy of a placed item leaves the list, duplicates
            // included.
            items = items - placed.toSet()
        }
        return groups
    }

    /**
     * The next page of [items], in their order: the layout with the most areas that fits a page of
     * [width] x [height] pixels and that the items fill (the one forced in the developer tools, when
     * one is), and the items it takes. An item that takes a page alone (a cover, a group, a
     * full-bleed ad) gets a single page; an item missing from [items] (an ad without its item) is
     * left out. The layout picked is added to [usedTemplates].
     */
    fun groupItems(
        section: Section,
        items: List<FeedItem?>,
        precedingGroups: List<Group>,
        usedTemplates: ArrayList<SectionPageTemplate>,
        width: Int,
        height: Int,
        numbered: Boolean
    ): Pair<Group?, List<FeedItem>> {
        // Null entries are dropped first, so a missing item never takes an area.
        val present = items.filterNotNull()
        if (present.isEmpty()) return Pair(null, emptyList())
        if (takesPageAlone(present.first())) {
            return Pair(Group(section, singleItemTemplate(), present.first(), Group.PageType.REGULAR), listOf(present.first()))
        }
        // Only the run before the first page-alone item is eligible, so such an item starts a
        // later page instead of being pulled forward.
        val candidates = present.takeWhile { !takesPageAlone(it) }
        // Pixels are divided by density to get dp: 1080 x 1920 px at density 3 gives 360 x 640 dp.
        val density = FlipboardManager.instance.resources.displayMetrics.density
        val fitting = ForcedSectionTemplate.getForcedTemplate()?.let { listOf(it) }
            ?: if (numbered) listOf(numberedTemplate()) else SectionTemplates.templatesFor((width / density).toInt(), (height / density).toInt())
        // Largest layout whose area count fits the run: with 3 candidates and single, double,
        // triple and grid fitting, triple wins; a forced grid with 3 candidates is filtered out,
        // so single is used.
        val template = fitting.filter { it.numberOfItems <= candidates.size }.maxByOrNull { it.numberOfItems } ?: singleItemTemplate()
        usedTemplates += template
        val placed = candidates.take(template.numberOfItems)
        return Pair(Group(section, template, placed, Group.PageType.REGULAR), placed)
    }

    private fun takesPageAlone(item: FeedItem) = item.isSectionCover || item.isGroup || item.isMraidFullBleed
}
