/*
 * Points each child of a storyboard back to it; null items leave it unchanged.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

object StoryboardHelper {
    /** Ties the parts of a storyboard to it, so that each part knows the group it is laid out in. */
    fun prepare(storyboard: FeedItem) {
        storyboard.items?.forEach { it.parentGroup = storyboard }
    }
}
