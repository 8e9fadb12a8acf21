package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.ValidSectionLink

/**
 * Opens a tapped section link, passing the fixed referrer for attribution.
 */
class SectionLinkOpener(
    private val activity: FlipboardActivity,
    private val referrer: String
) : (ValidSectionLink) -> Unit {
    fun openSectionLink(it: ValidSectionLink) {
        // A launcher is built per click from the link itself.
        SectionLinkLauncher.fromLink(it).open(
            activity,
            referrer
        )
    }

    override fun invoke(p1: ValidSectionLink) = openSectionLink(p1)
}
