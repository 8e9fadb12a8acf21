package app.signin

import app.ads.AuthResult.StatusCode
import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.login.d_2
import flipboard.service.FlipboardConfig
import flipboard.toolbox.usage.UsageEvent
import k4.e_2
import l3.g_2
import l3.j_2
import l3.l_2

class FacebookSignInProvider(private val resultListener: SignInResultListener) : LoginProvider {
    private val callbackManager: g_2 = g_2.a_2.a()
    override fun startSignIn(activity: Activity) {
        val accessToken = AccessToken.q.e()
        // Use the current access token right away while it is still usable
        if (accessToken != null && !accessToken.s()) {
            // No token is null or s() is false, so the existing token is reused and no login
            // screen appears.
            resultListener.onSuccess("facebook", accessToken.o(), null, null)
        } else {
            // Otherwise register for the login result and start the Facebook login flow
            val facebookCallback: j_2<e_2> = object : j_2<e_2> {
                // Called when the user cancels, which is reported as completion rather than
                // failure.
                override fun b() {
                    resultListener.onLoginComplete(StatusCode.facebook)
                }

                override fun c(error: l_2) {
                    resultListener.onFailure("facebook", null, error.message)
                }

                override fun a(loginResult: e_2?) {
                    val token = loginResult?.a()?.o()
                    if (token != null) {
                        resultListener.onSuccess("facebook", token, null, null)
                    } else {
                        resultListener.onFailure("facebook", null, UsageEvent.EventDataType.empty_token.name)
                    }
                }
            }
            // The callback must be registered before the login starts, or the result passed
            // through handleActivityResult would have no receiver.
            d_2.e().n(callbackManager, facebookCallback)
            // The config value is comma-separated, e.g. "email,public_profile" gives two
            // permissions.
            val permissions = FlipboardConfig.getConfig().facebookSingleSignOnReadPermissions.split(',')
            d_2.e().j(activity, permissions)
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return callbackManager.a(requestCode, resultCode, data)
    }
}
