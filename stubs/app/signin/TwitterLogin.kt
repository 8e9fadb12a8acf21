// Stand-in for Twitter sign-in, whose SDK is not served: no Twitter account can be reached from
// this machine, so a sign-in attempt ends as a failure that the sign-in screen shows.
package app.signin

import android.app.Activity
import android.content.Intent

class TwitterLogin(private val resultListener: SignInResultListener) : LoginProvider {
    override fun startSignIn(activity: Activity) {
        resultListener.onFailure("twitter", "Twitter sign-in is not available", "not_available")
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = false
}
