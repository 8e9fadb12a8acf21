/*
 * A server answer holding a list's sections as FeedSection entries, starting empty.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The sections of one of the user's lists (such as "local"). */
class MyListResult : FlipboardBaseResponse() {
    var items: List<FeedSection> = emptyList()
}
