/*
 * On click, flags the item as offensive through ItemDetailNavigator.flagItem. The row holder is
 * ignored, so the result depends only on the item, section, source name and filter given at
 * construction.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class OffensiveReportHandler(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sourceName: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    fun reportOffensive(it: ActionListItemHolder) {
        ItemDetailNavigator.flagItem(activity, item, section, sourceName, "offensive", "offensive", filter = filter)
    }

    override fun invoke(p1: ActionListItemHolder) = reportOffensive(p1)
}
