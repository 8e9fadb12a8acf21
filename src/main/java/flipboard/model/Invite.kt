/*
 * Holds a magazine invitation's fields as received, all nullable, with the inviting author's name
 * and image for display.
 */
package flipboard.model

/** An invitation to contribute to a magazine ([magazineTarget]), redeemed with its [inviteToken]. */
class Invite {
    var magazineTarget: String? = null
    var inviteToken: String? = null
    var title: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
}
