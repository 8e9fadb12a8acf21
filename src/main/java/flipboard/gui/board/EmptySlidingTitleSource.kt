/*
 * Supplies a sliding title source with nothing in it: the count is zero, each title lookup returns
 * an empty string, both image lookups return null, and no position is badged or enabled.
 */
package flipboard.gui.board

import flipboard.model.Image

class EmptySlidingTitleSource internal constructor() : SlidingTitleLayout.SlidingTitleSource {
    override fun getCount(): Int {
        return 0
    }

    override fun getTitle(position: Int): String {
        return ""
    }

    override fun getImage(position: Int): Image? {
        return null
    }

    override fun getIconImage(position: Int): Image? {
        return null
    }

    override fun isBadged(position: Int): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return false
    }
}
