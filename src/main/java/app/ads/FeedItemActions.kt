/*
 * Opens a raw feed item through ItemOpener once it passes the checks below.
 */
package app.ads

import android.content.Context
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ItemOpener
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section

/** Opens a feed item given as it came from the server, from a view of [context]. */
object FeedItemActions {
    fun openItem(item: FeedItem, section: Section?, context: Context, navFrom: String, openComments: Boolean) {
        // An item that fails validation, a context that is not a FlipboardActivity, or a null
        // section each opens nothing, without any error.
        val validItem = item.toValidItem() ?: return
        val activity = context as? FlipboardActivity ?: return
        ItemOpener.openItem(validItem, section ?: return, 0, null, activity, false, null, navFrom, openComments)
    }
}
