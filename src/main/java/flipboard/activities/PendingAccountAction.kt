/*
 * Callback run after an account step in AccountLoginActivity. In login-only mode it finishes the
 * activity with a true result. Otherwise it clears the onboarding login state on first launch,
 * sets the pending-account-details preference (core-ktx edit applies it asynchronously), starts
 * details input and restores the given button's content.
 */
package flipboard.activities

import androidx.core.content.edit
import flipboard.gui.IconButton
import flipboard.service.FlipboardManager
import onboarding.OnboardingManager

internal class PendingAccountAction(
    private val loginOnly: Boolean,
    private val activity: AccountLoginActivity,
    private val button: IconButton
) : Function0<Unit> {
    override fun invoke() {
        if (loginOnly) {
            activity.finishWithResult(true)
        } else {
            if (activity.inFirstLaunch) {
                OnboardingManager.setLoginState(false, activity.navFrom)
            }

            FlipboardManager.instance.sharedPreferences.edit {
                putBoolean("pref_pending_account_details", true)
            }
            activity.startDetailsInput()
            button.showContent()
        }
    }
}
