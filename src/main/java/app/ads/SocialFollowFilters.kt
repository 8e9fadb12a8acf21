/*
 * Extension predicates that classify a feed item by the "item_why" value in its additional usage
 * map. The first three match exact values, while isPhantomFollow matches any follow-like value and
 * then looks up the item's "franchise_source" among the user's sections.
 */
package app.ads

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

fun FeedItem.isFromSocialFollow(): Boolean {
    val itemWhy = this.findAdditionalUsage()?.get("item_why")
    return itemWhy == "person_follow" || itemWhy == "person_follow_like"
}

fun FeedItem.isFromSocialFollowFlip(): Boolean {
    val itemWhy = this.findAdditionalUsage()?.get("item_why")
    return itemWhy == "person_follow"
}

fun FeedItem.isFromSocialFollowLike(): Boolean {
    val itemWhy = this.findAdditionalUsage()?.get("item_why")
    return itemWhy == "person_follow_like"
}

/**
 * True for a follow-based item whose franchise source matches none of the user's sections.
 */
fun FeedItem.isPhantomFollow(): Boolean {
    val itemWhy = this.findAdditionalUsage()?.get("item_why")
    // The match ignores case and accepts any value containing "follow", which is broader than the
    // exact comparisons above.
    val isFollow = itemWhy is String && itemWhy.contains("follow", true)
    val franchiseSource = findAdditionalUsage()["franchise_source"]
    // Returns true only when the franchise source is a String and no user section's remoteId
    // matches it through Section.idsMatch.
    return isFollow && franchiseSource is String &&
            FlipboardManager.instance.user.sections.firstOrNull { section ->
                Section.idsMatch(section.remoteId, franchiseSource)
            } == null
}
