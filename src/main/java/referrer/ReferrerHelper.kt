/*
 * Works out the referrer sent for a clicked feed item: the item's own referrer if set, otherwise
 * one built from its source URL.
 */
package referrer

import flipboard.model.FeedItem
import flipboard.model.ValidClickableItem
import flipboard.service.AppConfig
import util.HttpUtil
import util.StringFormatter

object ReferrerHelper {

    @JvmStatic
    fun resolveReferrer(item: ValidClickableItem<FeedItem>): String {
        return item.legacyItem.referrer ?: buildRefererUrl(item.sourceUrl)
    }

    @JvmStatic
    fun buildRefererUrl(url: String) : String {
        val param = HttpUtil.escapeURL(url)
        // The URL-escaped source URL fills the configured web-view referer template.
        return StringFormatter.format(AppConfig.getConfig().webViewRefererString, param)
    }
}
