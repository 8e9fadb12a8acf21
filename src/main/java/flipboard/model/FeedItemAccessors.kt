/*
 * Exposes FeedItem and Ad properties through getter-style functions that each return their
 * property unchanged; setParentGroup is the only one that writes, and it assigns parentGroup.
 */
package flipboard.model

// The item views read an item's properties through their getters, as from Java.

fun FeedItem.getTitle(): String? = title
fun FeedItem.getSubtitle(): String? = subtitle
fun FeedItem.getStrippedTitle(): String? = strippedTitle
fun FeedItem.getAvailableImage(): Image? = availableImage
/**
 * toLong() widens the number type that duration holds, so callers always get a Long.
 */
fun FeedItem.getDuration(): Long = duration.toLong()
fun FeedItem.getAuthorDisplayName(): String? = authorDisplayName
fun FeedItem.getSection(): FeedSection? = section
fun FeedItem.getDetailSectionLink(): FeedSectionLink? = detailSectionLink
fun FeedItem.getFlintAd(): Ad? = flintAd
fun FeedItem.getItems(): List<FeedItem>? = items
fun FeedItem.setParentGroup(parent: FeedItem?) {
    parentGroup = parent
}

fun Ad.getImpressionValue(): String? = impressionValue
fun Ad.getMetricValues(): AdMetricValues? = metricValues
fun FeedItem.getVideoClipURL(): String? = videoClipURL
