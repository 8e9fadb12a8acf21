/*
 * Signs in through the Samsung account app in two activity steps and reports to a
 * SignInResultListener. startSignIn asks that app to show its disclaimer. When
 * handleActivityResult sees agreement under the disclaimer request code, it starts the access
 * token request under the second code. That second result carries the token and the API server
 * address that are passed on to the listener. The caller must route both request codes to
 * handleActivityResult for the flow to finish.
 */
package app.signin

import app.ads.AuthResult.StatusCode
import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent
import app.res.AppStrings
import util.AppBundleUtils

class SamsungSignInProvider(private val requestCodeDisclaimerAgreement: Int, private val requestCodeAccessToken: Int, private val resultListener: SignInResultListener) : LoginProvider {
    override fun startSignIn(activity: Activity) {
        // Ask the Samsung account app to show its disclaimer
        val intent = Intent()
        intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        intent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
        intent.putExtra("account_mode", "AGREE_TO_DISCLAIMER")
        intent.putExtra("OSP_VER", "OSP_02")
        // The answer comes back under requestCodeDisclaimerAgreement and is handled in
        // handleActivityResult.
        activity.startActivityForResult(intent, requestCodeDisclaimerAgreement)
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handled: Boolean
        if (requestCode == requestCodeDisclaimerAgreement) {
            when (resultCode) {
                // An OK result with no data, or without the agree flag, counts as not agreed,
                // because the flag defaults to false.
                Activity.RESULT_OK -> if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false)) {
                    // the client agree for disclaimer, procedure next API
                    val accessTokenIntent = Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN")
                    accessTokenIntent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
                    // These keys ask the account app to return extra values with the token; only
                    // api_server_url is read back below.
                    accessTokenIntent.putExtra("additional", arrayOf("api_server_url", "auth_server_url", "login_id", "login_id_type"))
                    activity.startActivityForResult(accessTokenIntent, requestCodeAccessToken)
                } else {
                    // disclaimer was not agreed to
                    resultListener.onFailure("samsung", activity.getString(AppStrings.samsungDisclaimerRequired), "need_agree_to_disclaimer")
                }
                Activity.RESULT_CANCELED ->                     // canceled
                    resultListener.onLoginComplete(StatusCode.samsung)
                else -> {
                    // failed to login
                    resultListener.onFailure("samsung", activity.getString(AppStrings.samsungNotLoggedIn), "not_logged_in_to_samsung_account")
                }
            }
            // Set for every result code of this request, so the caller treats the result as
            // consumed even after a failure.
            handled = true
        } else if (requestCode == requestCodeAccessToken) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val accessToken = data?.getStringExtra("access_token")
                    if (accessToken != null) {
                        var apiServerUrl = data?.getStringExtra("api_server_url")
                        if (apiServerUrl != null && !apiServerUrl.startsWith("http")) {
                            apiServerUrl = "https://$apiServerUrl"
                        }
                        resultListener.onSuccess("samsung", accessToken, null, apiServerUrl)
                    } else {
                        resultListener.onFailure("samsung", null, UsageEvent.EventDataType.empty_token.name)
                    }
                }
                Activity.RESULT_CANCELED ->                     // canceled
                    resultListener.onLoginComplete(StatusCode.samsung)
            }
            // Still true when the result code is neither OK nor CANCELED; in that case the
            // listener hears nothing.
            handled = true
        } else {
            handled = false
        }
        return handled
    }

    companion object {
        fun isAvailable(context: Context): Boolean {
            // Needs both the config switch and a positive isClassAvailable check for
            // com.osp.app.signin.
            return AppConfig.getConfig().enableSamsungSso && AppBundleUtils.isClassAvailable(context, "com.osp.app.signin")
        }
    }
}
