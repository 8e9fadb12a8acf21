/*
 * Builds the usage event used by the board creator page.
 */
package app.ads

import flipboard.toolbox.usage.UsageEvent

object UsageHelper {
    /** An event of the board creator, the last page of the home carousel. */
    fun boardCreatorEvent(action: UsageEvent.EventAction): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.section).set(UsageEvent.CommonEventData.nav_from, "board_creator")
}
