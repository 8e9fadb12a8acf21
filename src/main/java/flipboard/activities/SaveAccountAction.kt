/*
 * Callback for AccountLoginActivity. In login-only mode it finishes with a true result. Otherwise
 * it clears the onboarding login state on first launch, sets the pending-account-details
 * preference, starts details input and restores the activity's email next button.
 */
package flipboard.activities

import androidx.core.content.edit
import flipboard.service.FlipboardManager
import onboarding.OnboardingManager

internal class SaveAccountAction(private val loginOnly: Boolean, private val activity: AccountLoginActivity) :
    Function0<Unit> {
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
            activity.emailNextButton.showContent()
        }
    }
}
