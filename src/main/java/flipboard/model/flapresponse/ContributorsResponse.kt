/*
 * Contributors start as an empty list, so a missing page reads as none.
 */
package flipboard.model.flapresponse

import flipboard.model.Commentary

/** A page of a magazine's contributors; [pageKey] asks for the next one, null at the end. */
class ContributorsResponse : FlipboardBaseResponse() {
    var contributors: List<Commentary> = emptyList()
    var pageKey: String? = null
}
