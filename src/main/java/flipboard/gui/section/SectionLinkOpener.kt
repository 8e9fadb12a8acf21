package flipboard.gui.section

import flipboard.model.toValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Opens a tapped section link, passing the fixed referrer for attribution.
 */
class SectionLinkOpener(
    private val activity: FlipboardActivity,
    private val referrer: String
) : (ValidSectionLink) -> Unit {
    fun openSectionLink(it: ValidSectionLink) {
        // A launcher is built per click from the link itself.
        fromSectionLink(it).open(
            activity,
            referrer
        )
    }

    override fun invoke(p1: ValidSectionLink) = openSectionLink(p1)

    companion object {
        /** The link's section is kept with its kind and title, so that the screen opened by its id shows a topic as a topic. */
        @JvmStatic
        fun fromSectionLink(link: ValidSectionLink) =
            SectionLinkLauncher(FlipboardManager.instance.user.rememberSection(Section(link.remoteId, link.feedType, link.title, link.service, null, link.isPrivate)).remoteId)

        /** The section is kept as it is (a topic as a topic), so that the screen opened by its id shows it so. */
        @JvmStatic
        fun forSection(section: Section) = SectionLinkLauncher(FlipboardManager.instance.user.rememberSection(section).remoteId)

        /** The section an ad links to. */
        @JvmStatic
        fun forAdLink(link: ValidSectionLink, ad: flipboard.model.Ad?, existingSection: Section?) = SectionLinkLauncher(link.remoteId)

        @JvmStatic
        fun fromRemoteId(remoteId: String) = SectionLinkLauncher(remoteId)

        /** A section made on the device from [items] and [sidebar], kept so that the screen opened by its id shows them. */
        @JvmStatic
        fun fromSyntheticSection(remoteId: String, feedType: String?, title: String, sidebar: List<SidebarGroup>?, items: List<FeedItem>?): SectionLinkLauncher {
            val section = FlipboardManager.instance.user.rememberSection(Section(remoteId, feedType, title, null, null, false))
            section.setTrailingItems(items.orEmpty())
            sidebar?.let { section.addSidebarItem(FeedItem().apply { groups = it }) }
            return SectionLinkLauncher(section.remoteId)
        }

        /** The section of a link in an item (its author, its magazine, a notification's). */
        @JvmStatic
        fun create(link: flipboard.model.FeedSectionLink) = link.toValidSectionLink()?.let { fromSectionLink(it) } ?: fromRemoteId("")
    }
}
