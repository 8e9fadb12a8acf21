/*
 * Holds account data from the server: a nested StateRevisions, the profile fields, the signed-in
 * services and the experiment groups.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The account that a sign-in or an account change answers with; a feed's "userMetadata" item
 * carries one too, with the revision of the user's state.
 */
class UserInfo : FlipboardBaseResponse() {
    /**
     * Zero until set, because the id is a non-null Long.
     */
    var userid: Long = 0
    var stateRevisions: StateRevisions? = null

    class StateRevisions {
        /**
         * Nullable, unlike userid, so an unset revision stays distinct from zero.
         */
        var user: Long? = null
    }

    /** The account's profile. */
    var username: String? = null
    var realName: String? = null
    var email: String? = null
    var image: String? = null
    var description: String? = null
    /** The profile is seen only by the user's followers. */
    var privateProfile = false
    /* On a feed's "userMetadata" item (FeedUpdater). */
    /** The services the user is signed in to. */
    var myServices: List<Service>? = null
    /** The experiments the user takes part in, by id: the group of each. */
    var experiments: Map<String, String>? = null

    /** A service the user is signed in to, with the account there. */
    class Service : flipboard.service.Account.UserService() {
        var service: String? = null
    }
}
