/*
 * Server response listing boards; results defaults to an empty list.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The user's boards, or the board just created. */
class BoardsResponse : FlipboardBaseResponse() {
    var results: List<TocSection> = emptyList()
}
