/*
 * Describes one page by its owning section, template, items, type and optional head item, plus the
 * ad and franchise that can be set after construction. Parceling writes only ids and names.
 * Reading them resolves these against the user's sections and the app's page templates, so a
 * restored page holds only what still exists. The ad and franchiseMeta are not written, so a
 * restored page comes back without them.
 */
package flipboard.gui.section

import android.os.Parcel
import android.os.Parcelable
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * One page of a flipped section (SectionPaginator): its items in the areas of its [template], or one
 * of the pages the paginator adds itself (loading, end of the feed, an ad). It is kept across a
 * screen's re-creation by its section's id, its layout's name and its items' ids.
 */
class Group(
    /** The section whose page it is (none for the loading and end-of-feed pages); kept to itself, as the paginator's code on a page means its own section. */
    private val owner: Section?,
    val template: SectionPageTemplate,
    val items: List<FeedItem>,
    val pageType: PageType = PageType.REGULAR,
    /** The item that heads the page (a franchise's title item), when it has one. */
    val pagebox: FeedItem? = null
) : Parcelable {

    /** What a page is: the section's items, a cover of the home carousel, an ad, or one of the pages around them. */
    enum class PageType { REGULAR, FAVORITE_COVER, AD, LOADING, END_OF_FEED }

    /** The franchise (a group item shown over several pages) whose items this page shows. */
    class FranchiseMeta(val item: FeedItem)

    /** The ad this page shows, on an ad page. */
    var ad: AdManager.AdHolder? = null
    /**
     * Set after construction when the page shows part of a franchise; null otherwise.
     */
    var franchiseMeta: FranchiseMeta? = null

    /**
     * A page of at most one item; a null item gives an empty page.
     */
    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem?, pageType: PageType) :
        this(section, template, listOfNotNull(item), pageType)

    /** A page made anew from [items] (the paginator's rebuilt pages); the view lays it out at its own size ([width] x [height] when it was made), [numbered] or not. */
    constructor(section: Section?, template: SectionPageTemplate, items: List<FeedItem>, pagebox: FeedItem?, isRegular: Boolean, width: Int, height: Int, numbered: Boolean) :
        this(section, template, items, if (isRegular) PageType.REGULAR else PageType.AD, pagebox)

    /** A brand-safety ad may stand next to it: a page of the section's items that could each carry an ad. */
    val isBrandSafetyOk: Boolean
        get() = pageType == PageType.REGULAR && items.isNotEmpty() && owner != null && items.all { SectionPaginator.isAdEligible(owner, it) }

    /**
     * No file descriptors are written, so this is 0.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel: section id, template
        // name, item ids, page type, head item id.
        dest.writeString(owner?.remoteId)
        dest.writeString(template.name)
        dest.writeStringList(items.map { it.id })
        dest.writeString(pageType.name)
        dest.writeString(pagebox?.id)
    }

    companion object CREATOR : Parcelable.Creator<Group> {
        /** The page again, from its section's items of the same ids; those no longer there are left out. */
        override fun createFromParcel(source: Parcel): Group {
            // A null id, or a section the user no longer has, leaves section null, and then every
            // item and the head item are dropped.
            val section = source.readString()?.let { FlipboardManager.instance.user.findSection(it) }
            val templateName = source.readString()
            // An unknown or missing template name falls back to the single-item template.
            val template = FlipboardManager.instance.pageTemplates.firstOrNull { it.name == templateName } ?: SectionGroups.singleItemTemplate()
            val items = ArrayList<String>().also { source.readStringList(it) }.mapNotNull { section?.findItemById(it) }
            // A missing type reads as REGULAR.
            val pageType = PageType.valueOf(source.readString() ?: PageType.REGULAR.name)
            return Group(section, template, items, pageType, section?.findItemById(source.readString()))
        }

        override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
    }
}
