/*
 * Reports a paywalled item in three steps. It sends a "paywall" flag to the server, logs the flag
 * event, and posts a REPORT_PAYWALL ReportEvent on the app event bus.
 */
package flipboard.gui.section

import app.ads.ActionListItemHolder
import flipboard.model.FeedItem
import flipboard.service.ActivityEvents
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.ErrorHandler
import util.subscribeOnIo

class PaywallReportHandler(
    private val item: FeedItem,
    private val section: Section,
    private val sourceName: String,
    private val filter: UsageEvent.Filter
) : (ActionListItemHolder) -> Unit {
    fun reportPaywall(it: ActionListItemHolder) {
        val api = FlipboardManager.instance.flapClient.api
        // The flag request uses the item's own report section id and falls back to the section's
        // remote id when that is null. The request is subscribed with an ErrorHandler and is not
        // waited on, so the logging and the event post follow at once.
        api
            .flagItem(
                item.feedItemSocialId,
                item.getSectionIdToReportWhenFlagged() ?: section.remoteId,
                item.sourceURL,
                "paywall",
                null,
                null
            )
            .subscribeOnIo()
            .subscribe(ErrorHandler())
        ItemDetailNavigator.logFlagEvent(item, section, true, "paywall", null, sourceName, filter)
        ActivityEvents.eventBus.post(ActivityEvents.ReportEvent(ActivityEvents.ReportType.REPORT_PAYWALL, item))
    }

    override fun invoke(p1: ActionListItemHolder) = reportPaywall(p1)
}
