package helpers

import app.ads.AdjustTracker
import flipboard.service.FlipboardManager

/** Tells the install attribution service (Adjust) which account the user signed in or up with. */
object SignUpReporter {
    fun report(isExistingUser: Boolean) {
        AdjustTracker.addUidParameter(FlipboardManager.instance.user.uid)
    }
}
