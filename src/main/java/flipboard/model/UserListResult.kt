/*
 * One page of users as FeedSectionLink entries, where items starts empty.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** A page of users (a profile's followers); [pageKey] asks for the next one, null at the end. */
class UserListResult : FlipboardBaseResponse() {
    var items: List<FeedSectionLink> = emptyList()
    var pageKey: String? = null
}
