/*
 * A fun interface, so Kotlin callers can pass a lambda for it.
 */
package flipboard.service

import flipboard.model.FeedItem

/** Told of each item of a feed update that [FeedUpdater.handleFeedItem] handled, with the time since the update started. */
fun interface FeedUpdateListener {
    fun onFeedItem(section: Section, item: FeedItem, elapsedMillis: Long)
}
