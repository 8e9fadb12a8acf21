/*
 * Flags the item as an intrusive ad through ItemDetailNavigator.flagItem when its row is clicked.
 * It passes "intrusiveads" and "intrusive_ad" as the two reason strings.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class IntrusiveAdsReportHandler(
    private val activity: FlipboardActivity,
    private val item: FeedItem,
    private val section: Section,
    private val sourceName: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    fun reportIntrusiveAds(it: ActionListItemHolder) {
        // Unlike the nsfw, objectionable and offensive handlers, this passes false for the
        // positional argument that those handlers leave at its default.
        ItemDetailNavigator.flagItem(activity, item, section, sourceName, "intrusiveads", "intrusive_ad", false, filter)
    }

    override fun invoke(p1: ActionListItemHolder) = reportIntrusiveAds(p1)
}
