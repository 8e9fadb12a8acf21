/*
 * Keeps the link in the shared set while it is selected: true adds it and false removes it.
 * Repeated adds or removes change nothing further.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

class SectionLinkToggle(
    private val links: MutableSet<FeedSectionLink>,
    private val link: FeedSectionLink
) : (Boolean) -> Unit {
    fun updateLinkSelection(isSelected: Boolean) {
        if (isSelected) {
            links += link
        } else {
            links -= link
        }
    }

    override fun invoke(p1: Boolean) = updateLinkSelection(p1)
}
