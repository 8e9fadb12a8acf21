/*
 * Submits the captured list of action items as the item's report through
 * ItemDetailNavigator.reportSelected. Only the list reference is held, so its contents are read at
 * click time.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

class ReportListAction(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sourceName: String,
    private val actionItems: List<ItemDetailNavigator.ActionItemHolder>
) : (ActionListItemHolder) -> Unit {
    fun reportList(it: ActionListItemHolder) {
        ItemDetailNavigator.reportSelected(activity, item, section, sourceName, actionItems)
    }

    override fun invoke(p1: ActionListItemHolder) = reportList(p1)
}
