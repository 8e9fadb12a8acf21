/*
 * Signs in with Facebook and reports the outcome to a SignInResultListener. startSignIn either
 * reports the current unexpired access token at once, or registers a callback on the shared
 * LoginManager and starts the login flow with read permissions taken from the app config. The
 * login result reaches that callback only when the hosting activity passes its onActivityResult
 * data to handleActivityResult. That method forwards the data to this instance's CallbackManager.
 */
package app.signin

import app.ads.AuthResult.StatusCode
import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent

class FacebookSignInProvider(private val resultListener: SignInResultListener) : LoginProvider {
    /**
     * Created once per provider. The callback is registered against it, so results must come back
     * through this same instance.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    override fun startSignIn(activity: Activity) {
        val accessToken = AccessToken.getCurrentAccessToken()
        // Use the current access token right away while it is still usable
        if (accessToken != null && !accessToken.isExpired) {
            // The token is there and not expired, so the existing token is reused and no login
            // screen appears.
            resultListener.onSuccess("facebook", accessToken.token, null, null)
        } else {
            // Otherwise register for the login result and start the Facebook login flow
            val facebookCallback: FacebookCallback<LoginResult> = object : FacebookCallback<LoginResult> {
                override fun onCancel() {
                    // A cancel is reported as a completed login for the facebook method, not as a
                    // failure.
                    resultListener.onLoginComplete(StatusCode.facebook)
                }

                override fun onError(error: FacebookException) {
                    resultListener.onFailure("facebook", null, error.message)
                }

                override fun onSuccess(result: LoginResult) {
                    val token = result.accessToken.token
                    if (token != null) {
                        resultListener.onSuccess("facebook", token, null, null)
                    } else {
                        // A success without a token is reported as a failure with the empty_token
                        // event name.
                        resultListener.onFailure("facebook", null, UsageEvent.EventDataType.empty_token.name)
                    }
                }
            }
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
            // The config value is split on commas only, so spaces around the items are kept.
            val permissions = AppConfig.getConfig().facebookSingleSignOnReadPermissions.split(',')
            LoginManager.getInstance().logIn(activity, permissions)
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns whether the CallbackManager used the result, so the controller can stop offering
        // it to other providers.
        return callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
