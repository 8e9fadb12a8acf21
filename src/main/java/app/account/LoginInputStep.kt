/*
 * Lists the steps of the email and password entry flow. Each step pairs the string resources for
 * its header, subheader and button with whether the password length limit applies.
 */
package app.account

import app.res.AppStrings

enum class LoginInputStep(
    val headerTextResId: Int,
    val subheaderTextResId: Int,
    val buttonTextResId: Int,
    val enforcePasswordCharacterLimit: Boolean
) {

    INPUT_EMAIL(
        AppStrings.enter_email_header,
        AppStrings.enter_email_subheader,
        AppStrings.next,
        false
    ),
    INPUT_EMAIL_LOGIN_ONLY(
        AppStrings.log_in,
        AppStrings.log_in_subheader,
        AppStrings.next,
        false
    ),
    INPUT_PASSWORD_LOGIN(
        AppStrings.log_in,
        AppStrings.log_in_subheader,
        AppStrings.log_in,
        false
    ),
    /**
     * Only the sign-up step enforces the password limit.
     */
    INPUT_PASSWORD_SIGNUP(
        AppStrings.create_account,
        AppStrings.create_account_subheader,
        AppStrings.create_account,
        true
    )
}
