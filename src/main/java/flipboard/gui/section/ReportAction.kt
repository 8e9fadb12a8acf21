/*
 * Opens the report-options menu for the item when its row is clicked. It hands the activity, item,
 * section, source name and filter to ItemDetailNavigator.showReportOptions and does not use the
 * clicked holder.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class ReportAction(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sourceName: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    fun reportAction(it: ActionListItemHolder) {
        ItemDetailNavigator.showReportOptions(activity, item, section, sourceName, filter)
    }

    override fun invoke(p1: ActionListItemHolder) = reportAction(p1)
}
