/*
 * Lists blocked users by service id and display name, both nullable.
 */
package flipboard.model.flapresponse

class BlockedUsersResponse : FlipboardBaseResponse() {
    /** The users the signed-in user blocked. */
    var items: List<BlockedUser>? = null

    class BlockedUser {
        var serviceUserid: String? = null
        var displayName: String? = null
    }
}
