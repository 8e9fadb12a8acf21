/*
 * Server response holding the user's community magazines; null when none came.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The user's communities (group magazines), after a join, a leave or a lookup. */
class CommunityListResult : FlipboardBaseResponse() {
    var communities: List<Magazine>? = null
}
