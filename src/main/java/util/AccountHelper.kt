/*
 * Reads the sign-in state from FlipboardManager; markDone ignores every flow name except
 * firstlaunch.
 */
package util

import flipboard.service.FlipboardManager

object AccountHelper {
    /** No one signed in: the app runs for an anonymous user. */
    fun isAnonymousUser() = !FlipboardManager.instance.isLoggedIn

    /** Ends the [flow] ("firstlaunch") that a new user went through. */
    fun markDone(flow: String) {
        if (flow == "firstlaunch") FirstLaunchHelper.setStatus(0)
    }
}
