/*
 * Decides whether a feed item's image may fill its parent edge to edge. The conditions are tried
 * in order and the first match decides the result.
 */
package app.ads

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.AppConfig

object FullBleedChecker {

    fun isFullBleedEligible(item: ValidItem<FeedItem>, image: ValidImage?, parentWidth: Int, parentHeight: Int): Boolean {
        return when {
            item.legacyItem.nsfw > 0 -> false // NSFW exclusion
            image == null -> false // no image
            !image.isSuitableForFullPage -> false
            // For example, an image 400 wide in a 1080-wide parent fails, since 400 × 2.5 = 1000 <
            // 1080.
            image.originalWidth * 2.5f < parentWidth.toFloat() -> false // too small even when scaled up 2.5x
            image.originalHeight * 2.5f < parentHeight.toFloat() -> false
            else -> {
                // An image ratio of 0.75 in a 1080×1920 parent (0.5625) differs by 0.1875, which
                // must be strictly below the configured limit.
                val aspectRatioDifference = Math.abs(image.aspectRatio() - parentWidth.toFloat() / parentHeight.toFloat())
                aspectRatioDifference < AppConfig.getConfig().imageMaxFullBleedRatioDifference
            }
        }
    }
}
