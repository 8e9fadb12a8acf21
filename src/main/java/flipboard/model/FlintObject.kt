/*
 * Wraps the ads of an ad server answer, starting as an empty list.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The ad server's answer: the ads to place. */
class FlintObject : FlipboardBaseResponse() {
    var ads: List<Ad> = emptyList()
}
