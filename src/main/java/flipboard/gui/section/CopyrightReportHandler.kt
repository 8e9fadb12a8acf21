package flipboard.gui.section

import app.ads.ActionListItemHolder
import app.res.AppStrings
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator

class CopyrightReportHandler(
    private val item: FeedItem,
    private val section: Section,
    private val sourceName: String,
    private val filter: UsageEvent.Filter,
    private val activity: FlipboardActivity
) : (ActionListItemHolder) -> Unit {
    fun reportCopyright(it: ActionListItemHolder) {
        // The report is logged before the page opens and does not depend on what happens there.
        ItemDetailNavigator.logReport(item, section, true, "infringe_copyright", sourceName, filter)
        ActivityNavigator.openUrl(activity, activity.getString(AppStrings.report_copyright), AppConfig.getConfig().copyrightUrl, sourceName)
    }

    override fun invoke(p1: ActionListItemHolder) = reportCopyright(p1)
}
