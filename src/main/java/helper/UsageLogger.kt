/*
 * Builds and submits one click event in the item category, with the section id, item id,
 * navigation source and the tapped title as target_id. A null title is still stored, as a key with
 * a null value.
 */
package helper

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events of taps in a feed. */
object UsageLogger {
    /** A tap on [item] in [section] (on its [title] line, when it names the author or topic tapped). */
    fun logItemClick(activity: FlipboardActivity, view: View, section: Section, item: FeedItem, navFrom: String, title: String?) {
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.target_id, title)
            .submit()
    }
}
