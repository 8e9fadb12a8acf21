/*
 * Adds the link to the shared set when selected and removes it when not. Repeated calls leave at
 * most one copy in the set.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

class FeedLinkToggle(
    private val links: MutableSet<FeedSectionLink>,
    private val link: FeedSectionLink
) : (Boolean) -> Unit {
    fun updateFeedLink(isSelected: Boolean) {
        if (isSelected) {
            links += link
        } else {
            links -= link
        }
    }

    override fun invoke(p1: Boolean) = updateFeedLink(p1)
}
