/*
 * A server answer holding a list of magazines that starts as an empty list.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** A list of magazines (a user's own or the ones they contribute to). */
class MagazineListResult : FlipboardBaseResponse() {
    var magazines: List<Magazine> = emptyList()
}
