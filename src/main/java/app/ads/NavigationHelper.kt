/*
 * Turns a feed item into a navigation: either to its author's section, falling back to its
 * topic's, through SectionLinkOpener, or to its source URL through an ACTION_VIEW intent. Both
 * methods simply return when the item lacks the link they need.
 */
package app.ads

import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.FeedItem
import flipboard.service.Section

/** Opens what an item points at: its author's (or topic's) section, or its source page on the web. */
object NavigationHelper {

    /** Opens the author's section of [item], else its topic's; does nothing when it has neither. */
    fun openItemSection(activity: FlipboardActivity, itemPayload: Any?, section: Section?, item: FeedItem, navFrom: String, sectionTitle: String?) {
        // The author link wins even when the item also has a topic link. A link without a remote
        // id stops here too.
        val link = item.authorSectionLink ?: item.topicSectionLink ?: return
        val remoteId = link.remoteid ?: return
        // The current section's id and the item id go along with navFrom, so the opened section
        // knows where it was opened from.
        SectionLinkOpener.fromRemoteId(remoteId).open(activity, navFrom, section?.remoteId, item.id)
    }

    /** Opens the item's source URL in the browser; does nothing when it has none. */
    fun openSourcePage(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) {
        val url = item.sourceURL ?: return
        // The URL is parsed without any check and handed to whichever app handles ACTION_VIEW.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
