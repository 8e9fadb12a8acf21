/*
 * Handles a trademark-report row by logging a report with reason "infringe_ip". It then opens the
 * configured trademark URL under the localized report_trademark title.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder
import app.res.AppStrings
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator

class TrademarkReportHandler(
    private val item: FeedItem,
    private val section: Section,
    private val sourceName: String,
    private val filter: UsageEvent.Filter,
    private val activity: FlipboardActivity
) : (ActionListItemHolder) -> Unit {
    fun reportTrademark(it: ActionListItemHolder) {
        ItemDetailNavigator.logReport(item, section, true, "infringe_ip", sourceName, filter)
        ActivityNavigator.openUrl(activity, activity.getString(AppStrings.report_trademark), AppConfig.getConfig().trademarkUrl, sourceName)
    }

    override fun invoke(p1: ActionListItemHolder) = reportTrademark(p1)
}
