/*
 * Sends one commentary request for a batch of items, then pairs each item with its entry in the
 * answer, linking the two both ways.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import io.reactivex.Observable

/** Fetches the comments and likes of items and keeps each answer on its item. */
class SocialCardFetcher {

    /** One entry an item, in the order given; the items' own commentary is set from the answer. */
    fun fetchCommentary(items: Array<FeedItem>): Observable<List<CommentaryResult.Item>> {
        // Each item is keyed by its primary item's socialId, else its sourceURL, else an empty
        // string; the same list is both sent and matched against.
        val oids = items.map { it.primaryItem.socialId ?: it.sourceURL.orEmpty() }
        return FlipboardManager.instance.flapClient.api.getCommentary(oids, true).map { result ->
            items.mapIndexed { index, item ->
                val entry = result.items.firstOrNull { it.id == oids[index] } ?: CommentaryResult.Item().also { it.id = oids[index] }
                // An item with no matching answer gets a new entry that holds only its id, so the
                // result always has one entry per item.
                entry.item = item
                item.commentary = entry
                entry
            }
        }
    }
}
