/*
 * Server state nested as state and then data, with every level nullable, so reading muted authors
 * or topics needs a null check at each step. revision defaults to zero.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The user's state kept on the server, at a [revision]: what [Data] holds. */
class UserState : FlipboardBaseResponse() {
    var revision = 0
    var state: State? = null

    class State {
        var data: Data? = null
    }

    class Data {
        var mutedAuthors: List<MutedAuthor>? = null
        var topics: List<String>? = null
    }

    class MutedAuthor {
        var authorID: String? = null
        var authorUsername: String? = null
        var authorDisplayName: String? = null
        var serviceName: String? = null
    }
}
