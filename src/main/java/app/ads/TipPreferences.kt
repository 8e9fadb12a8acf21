/*
 * Delegates the record of seen tips to TooltipSettings.
 */
package app.ads

import util.TooltipSettings

/** Which one-time tips the user has already seen: the store the home screen reads, [TooltipSettings]. */
object TipPreferences {
    fun hasSeen(tipId: String): Boolean = TooltipSettings.isSeen(tipId)

    /**
     * Passing false marks the tip as unseen again, so it can be shown once more.
     */
    fun setSeen(tipId: String, seen: Boolean) = TooltipSettings.setSeen(tipId, seen)
}
