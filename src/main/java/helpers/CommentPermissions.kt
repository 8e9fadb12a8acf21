/*
 * Reads the signed-in state from the shared user. Any logged-in user may vote, and removal also
 * requires the comment's userid to equal the user's uid. showSignIn starts the login screen tagged
 * "comment" with an empty result callback.
 */
package helpers

import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.FlipboardManager

/** What the signed-in user may do with a comment, and the sign-in asked for when not signed in. */
object CommentPermissions {
    /** Users with an account vote on others' comments. */
    fun canVote(comment: Commentary): Boolean = FlipboardManager.instance.user.isLoggedIn

    /** The comment's author takes it back. */
    fun canRemove(comment: Commentary): Boolean =
        FlipboardManager.instance.user.isLoggedIn && comment.userid == FlipboardManager.instance.user.uid

    fun showSignIn(activity: FlipboardActivity) {
        AccountLoginActivity.startForResult(activity, "comment") { }
    }
}
