/*
 * Builds one usage event for a magazine tap-create action and submits it. The event records the
 * section id, the target magazine, the navigation origin and how many magazines the user has.
 */
package app.ads2

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object MagazineTapLogger {
    fun logTap(sectionIdentifier: String?, magazineTarget: String?, navFrom: String?) {
        val eventCreation = UsageEvent.create(
            UsageEvent.EventAction.tap_create,
            UsageEvent.EventCategory.magazine
        )
        eventCreation.set(UsageEvent.CommonEventData.section_id, sectionIdentifier)
        eventCreation.set(UsageEvent.CommonEventData.target_id, magazineTarget)
        // The count is read when the tap is logged, not cached.
        eventCreation.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
        eventCreation.set(UsageEvent.CommonEventData.nav_from, navFrom)
        eventCreation.submit()
    }
}
