package app.ads

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * Keeps the items that pass the rules for the last regular preceding group and that
 * don't conflict with an ad met in the sequence.
 */
fun Sequence<FeedItem>.filterFeedItems(precedingGroups: List<Group>): Sequence<FeedItem> {
    val lastRegularGroup = precedingGroups.lastOrNull { it.pageType == Group.PageType.REGULAR }
    // these are the docs preceding the item being evaluated
    val kept = mutableListOf<FeedItem>()

    var ad: FeedItem? = null

    // Items are first checked against the last REGULAR preceding group; null if there is none.
    return filter { FeedItemRules.matchesGroup(it, lastRegularGroup) }
            .filter { t ->
                if (t.isGroup) {
                    // A group item passes only if every child passes; a group with null items is
                    // dropped.
                    t.items?.all { FeedItemRules.isItemAllowed(it, lastRegularGroup) } ?: false
                } else {
                    FeedItemRules.isItemAllowed(t, lastRegularGroup)
                }
            }
            // construct list of accepted docs from accepted items
            .onEach { t ->
                if (t.adHolder?.brandSafetyKeys != null) {
                    ad = t
                } else {
                    kept.add(t)
                }
            }
            .filter { t ->
                val adHolder = t.adHolder
                val adIds = adHolder?.brandSafetyKeys
                if (adHolder != null && adIds != null) {
                    // An ad survives only if every item kept so far is brand safe for it; with
                    // nothing kept it passes.
                    kept.all { FeedItemRules.isBrandSafe(it, adHolder.ad, adIds) }
                } else {
                    val possibleAd = ad
                    val adIds2 = possibleAd?.adHolder?.brandSafetyKeys
                    val actualAd = ad?.flintAd
                    // Until an ad with brand safety keys has been seen, non-ad items always pass.
                    if (actualAd == null || adIds2 == null) {
                        true
                    } else {
                        FeedItemRules.isBrandSafe(t, actualAd, adIds2)
                    }
                }
            }
}
