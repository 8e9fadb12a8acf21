package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.ValidSectionLink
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
        @JvmStatic
        fun fromSectionLink(link: ValidSectionLink) = SectionLinkLauncher(link.remoteId)

        @JvmStatic
        fun forSection(section: Section) = SectionLinkLauncher(section.remoteId)

        /** The section an ad links to. */
        @JvmStatic
        fun forAdLink(link: ValidSectionLink, ad: flipboard.model.Ad?, existingSection: Section?) = SectionLinkLauncher(link.remoteId)

        @JvmStatic
        fun fromRemoteId(remoteId: String) = SectionLinkLauncher(remoteId)
    }
}
