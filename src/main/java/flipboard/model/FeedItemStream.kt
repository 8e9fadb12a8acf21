/*
 * A server answer carrying a list of feed items that starts as an empty list.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class FeedItemStream : FlipboardBaseResponse() {
    var items: List<FeedItem> = emptyList()
}
