/*
 * Keeps one optional provider per sign-in method and routes calls to them. The init methods create
 * the providers; Google and Samsung are created only when their checks pass. The init methods must
 * run before signIn, because a method whose provider was never created starts nothing yet still
 * returns true. Activity results are offered to the created providers in turn until one claims
 * them. Credential retrieval, saving and deletion all go through the Google provider, so without
 * it they do nothing or just call back.
 */
package app.signin

import app.ads.AuthResult
import app.ads.AuthResult.CredentialData
import app.ads.AuthResult.StatusCode
import app.ads.FirstLaunchHelper2
import app.ads.ThanksHelper
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent

/**
 * All-in-one controller to manage authenticating via an oAuth provider
 */
class SignInController(private val flipboardActivity: FlipboardActivity, private val launchedFromBriefing: Boolean, private val resultListener: SignInResultListener) {
    /**
     * Null until the matching init method creates it; null providers are skipped in every call.
     */
    private var googleProvider: GoogleSignInProvider? = null
    private var facebookProvider: FacebookSignInProvider? = null
    private var twitterProvider: TwitterLogin? = null
    private var samsungProvider: SamsungSignInProvider? = null

    /**
     * Whenever your activity/fragment receives an onActivityResult callback,
     * pass it to this method to allow whichever login method is relevant.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The order sets priority: any stops at the first provider that returns true, so later
        // providers never see that result.
        val loginProviders = listOfNotNull(facebookProvider, googleProvider, twitterProvider, samsungProvider)
        return loginProviders.any { provider ->
            provider.handleActivityResult(flipboardActivity, requestCode, resultCode, data)
        }
    }

    fun signIn(signInMethod: StatusCode, inFirstLaunch: Boolean, loginOnly: Boolean, navFrom: String): Boolean {
        val firstLaunchHelper = FirstLaunchHelper2
        firstLaunchHelper.trackSignInTap(inFirstLaunch, navFrom, signInMethod)
        // A true return is handled as having no network: the failure is logged and false is
        // returned before any provider is touched.
        if (firstLaunchHelper.checkNetworkAndWarn(flipboardActivity)) {
            AuthResult.logSignInFailure(UsageEvent.EventDataType.no_network.name, signInMethod, loginOnly)
            return false
        }
        val provider: LoginProvider? = when (signInMethod) {
            StatusCode.twitter -> twitterProvider
            StatusCode.facebook -> facebookProvider
            StatusCode.google -> googleProvider
            StatusCode.samsung -> samsungProvider
            // StatusCode.flipboard has no provider here, so it starts nothing but signIn still
            // returns true.
            StatusCode.flipboard -> null
        }

        provider?.startSignIn(flipboardActivity)
        return true
    }

    fun onCredentialRetrieved(userCredential: CredentialData) {
        // Does nothing when Google was not set up.
        googleProvider?.deleteCredential(userCredential.id)
    }

    fun initFacebook(): Boolean {
        facebookProvider = FacebookSignInProvider(resultListener)
        return true
    }

    fun initGoogle(ssoAccessTokenRequestCode: Int): Boolean {
        val available = GoogleSignInProvider.isAvailable(flipboardActivity)
        if (available) {
            googleProvider = GoogleSignInProvider(flipboardActivity, GoogleSignInProvider.AuthScope.SignInOnly, ssoAccessTokenRequestCode, resultListener)
        }
        return available
    }

    fun initSamsung(disclaimerAgreementRequestCode: Int, accessTokenRequestCode: Int): Boolean {
        // Samsung needs either shouldShowThanks or a launch from the briefing, and also
        // isAvailable. Otherwise the provider stays null and false is returned.
        val available = (ThanksHelper.shouldShowThanks() || launchedFromBriefing) && SamsungSignInProvider.isAvailable(flipboardActivity)
        if (available) {
            samsungProvider = SamsungSignInProvider(disclaimerAgreementRequestCode, accessTokenRequestCode, resultListener)
        }
        return available
    }

    fun initTwitter(): Boolean {
        twitterProvider = TwitterLogin(resultListener)
        return true
    }

    fun requestCredentials(userIntentWasLogin: Boolean, retrieveCredentialRequestCode: Int, signInHintsRequestCode: Int, credentialResultListener: CredentialManager.CredentialListener): Boolean {
        // Reports whether Google is set up, even when the network check below stops the request.
        val available = googleProvider != null
        if (available) {
            val firstLaunchHelper = FirstLaunchHelper2
            if (firstLaunchHelper.checkNetworkAndWarn(flipboardActivity)) {
                AuthResult.logSignInFailure(UsageEvent.EventDataType.no_network.name, StatusCode.flipboard, userIntentWasLogin)
            } else {
                googleProvider?.requestCredentials(flipboardActivity, retrieveCredentialRequestCode, signInHintsRequestCode, credentialResultListener)
            }
        }
        return available
    }

    fun saveCredential(credential: CredentialData?, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        // Calls back at once when there is nothing to save, so the caller's follow-up step still
        // runs.
        if (googleProvider == null || credential == null) {
            onCredentialSaveComplete()
            return
        }
        // Reached only after the early return above, so googleProvider and credential are both
        // non-null here.
        googleProvider!!.saveCredential(flipboardActivity, credential.id, credential.password, requestCode,
            onCredentialSaveComplete)
    }

}
