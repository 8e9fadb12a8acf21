/*
 * Reports the captured item as objectionable through ItemDetailNavigator.flagItem. It uses the
 * same string for both reason arguments, leaves the flag after them at its default, and passes the
 * filter by name.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class ObjectionableReportHandler(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sourceName: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    fun reportObjectionable(holder: ActionListItemHolder) {
        ItemDetailNavigator.flagItem(activity, item, section, sourceName, "objectionable", "objectionable", filter = filter)
    }

    override fun invoke(p1: ActionListItemHolder) = reportObjectionable(p1)
}
