package app.signin

import app.ads.AuthResult.StatusCode

// Interface for managing callbacks from a sign-in provider
interface SignInResultListener {
    /**
     * The access token may instead be an auth code, with authCode naming its kind. apiServerUrl is
     * supplied only by providers that return one.
     */
    fun onSuccess(provider: String, accessToken: String, authCode: String?, apiServerUrl: String?)
    fun onFailure(provider: String, externalFailureMessage: String?, internalFailureReasonEventName: String?)
    /**
     * Signals that the flow ended without success or error, such as a user cancel.
     */
    fun onLoginComplete(signInMethod: StatusCode?)
}
