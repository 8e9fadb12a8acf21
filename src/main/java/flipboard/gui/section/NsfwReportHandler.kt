/*
 * Flags the item as nsfw through ItemDetailNavigator.flagItem when the row is clicked. The holder
 * is unused, so only the captured item, section, source name and filter reach the call.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class NsfwReportHandler(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sourceName: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    fun reportNsfw(holder: ActionListItemHolder) {
        ItemDetailNavigator.flagItem(activity, item, section, sourceName, "nsfw", "nsfw", filter = filter)
    }

    override fun invoke(p1: ActionListItemHolder) = reportNsfw(p1)
}
