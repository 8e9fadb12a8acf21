/*
 * Models list items as either a creator marker or a section, each with a mutable index. toString
 * gives "CREATOR" or the section's title and id.
 */
package app.ads2

import flipboard.service.Section
import flipboard.service.sectionId

internal sealed class ListItem(var index: Int) {
    class CreatorListItem(index: Int) : ListItem(index) {
        override fun toString() = "CREATOR"
    }

    class SectionListItem(index: Int, val section: Section) : ListItem(index) {
        /**
         * Starts null and is set from outside this class.
         */
        var payload: SectionScroller? = null

        override fun toString() = "${section.title} : ${section.sectionId}"
    }
}
