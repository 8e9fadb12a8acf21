/*
 * Result of accepting an invitation; results start empty rather than null.
 */
package flipboard.model.flapresponse

import flipboard.model.TocSection

/** The magazine an accepted invitation adds, and whether it was newly [created]. */
class AcceptInviteResponse : FlipboardBaseResponse() {
    var created = false
    var results: List<TocSection> = emptyList()
}
