package app.account

/**
 * The result of a login/signup attempt, including whether it succeeded and other metadata.
 */
class LoginResult(
    val resultCode: Int,
    val success: Boolean,
    val isSignUpOrLoginCompleted: Boolean,
    val loggedIntoExistingAccount: Boolean
)
