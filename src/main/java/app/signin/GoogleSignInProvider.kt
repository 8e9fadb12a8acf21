/*
 * Signs in with Google, reports a server auth code to a SignInResultListener, and also acts as a
 * CredentialManager for the same activity. startSignIn first signs out any last signed-in account,
 * then launches the sign-in intent under the request code given to the constructor.
 * handleActivityResult gives the credential handling first claim on every result and otherwise
 * handles only that request code. For that code it reads the account from the returned intent and,
 * after an OK result, signs out again.
 */
package app.signin

import app.ads.AuthResult.StatusCode
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import flipboard.toolbox.usage.UsageEvent

class GoogleSignInProvider(private val activity: FragmentActivity, authScope: AuthScope, private val requestCodeSsoAccessToken: Int, private val resultListener: SignInResultListener) : CredentialManager(activity), LoginProvider {
    enum class AuthScope {
        SignInOnly, YouTube
    }

    /**
     * Built lazily on first use, so the scope choice passed to the constructor is fixed at that
     * point.
     */
    private val signInClient: GoogleSignInClient by lazy {
        // Configure sign-in to request a server auth code, plus read-only YouTube access for AuthScope.YouTube
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        options.requestEmail()
        options.requestProfile()
        // The true argument asks that the code can be exchanged for a refresh token.
        options.requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", true)
        if (authScope == AuthScope.YouTube) {
            options.requestScopes(Scope("https://www.googleapis.com/auth/youtube.readonly"))
        }
        GoogleSignIn.getClient(activity, options.build())
    }

    /**
     * Runs the optional callback after sign-out when an account is signed in, or at once when none
     * is.
     */
    private fun signOutThen(callback: (() -> Unit)? = null) {
        if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
            signInClient.signOut().addOnCompleteListener { task: Task<Void> -> onSignOutComplete(callback, task) }
        } else {
            callback?.invoke()
        }
    }

    /**
     * The task's outcome is ignored, so the callback runs whether sign-out succeeded or failed.
     */
    private fun onSignOutComplete(callback: (() -> Unit)?, task: Task<Void>) {
        callback?.invoke()
    }

    override fun startSignIn(activity: Activity) {
        // Sign out any current account before launching the sign-in intent
        signOutThen {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(signInClient.signInIntent, requestCodeSsoAccessToken)
        }
    }

    @Suppress("DEPRECATION")
    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handled = handleCredentialResult(requestCode, resultCode, data)
        // The && short-circuits: a result with another request code returns false without running
        // the block. For this code the block always yields true. Result codes other than OK and
        // CANCELED are accepted without telling the listener.
        return handled || requestCode == requestCodeSsoAccessToken && run {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data)
                    try {
                        // An unsuccessful task gives null, which is reported below as empty_token.
                        // An ApiException from getResult is reported with its status code string.
                        val googleSignInAccount = if (googleSignInAccountTask.isSuccessful) googleSignInAccountTask.getResult(ApiException::class.java) else null
                        val authCode = googleSignInAccount?.serverAuthCode
                        if (authCode != null) {
                            // The "authCode" argument marks the token as a server auth code.
                            resultListener.onSuccess("googleplus", authCode, "authCode", null)
                        } else {
                            resultListener.onFailure("googleplus", null, UsageEvent.EventDataType.empty_token.name)
                        }
                    } catch (apiException: ApiException) {
                        resultListener.onFailure("googleplus", null, GoogleSignInStatusCodes.getStatusCodeString(apiException.statusCode))
                    }
                    // Runs after success and after failure alike, so the next startSignIn begins
                    // with no account signed in.
                    signOutThen()
                }
                Activity.RESULT_CANCELED ->                     // canceled
                    resultListener.onLoginComplete(StatusCode.google)
            }
            true
        }
    }

    companion object {
        fun isAvailable(context: Context): Boolean {
            // True only when Play services report SUCCESS. Any other status counts as unavailable,
            // and the controller then creates no Google provider.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }

}
