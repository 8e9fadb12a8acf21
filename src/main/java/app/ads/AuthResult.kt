/*
 * Drives sign-in and sign-up against the app's API. Each entry point builds a request from the API
 * client and hands it to login, which runs it on the IO thread. On the main thread, login makes
 * the answered account the app's user and reports to the LoginListener. Every result reaches the
 * listener once, as success or failure, with the device credential passed back when one started
 * the flow. The isExistingUser flag is each entry point's own claim: signing in says true,
 * creating an account says false.
 */
package app.ads

import android.content.Intent
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import observers.ErrorHandler
import util.observeOnMain
import util.subscribeOnIo

/**
 * Signing in to the app's own account: with an e-mail address (or username) and password, with a
 * one-time sign-in link, or with another service's token; and whether a job needs that first.
 */
object AuthResult {

    /** How the user signs in; the names are the services' ids. */
    enum class StatusCode { flipboard, google, facebook, twitter, samsung }

    /** A credential from the device's store: a saved one, or only a hint of the address to use. */
    class CredentialData(
        val id: String,
        val password: String?,
        val displayName: String?,
        val signInToken: String?,
        val isSaved: Boolean
    ) {
        /**
         * The credential's id is its e-mail address; an empty id means there is nothing to sign in
         * with.
         */
        val email: String get() = id
        val isAvailable: Boolean get() = id.isNotEmpty()
        val isSmartLockCredential: Boolean get() = isSaved
    }

    /**
     * Called on the main thread, since login observes there. The failure message is null when the
     * request itself failed rather than being refused.
     */
    interface LoginListener {
        fun onLoginSuccess(signInMethod: StatusCode, isExistingUser: Boolean, smartLockCredential: CredentialData?)
        fun onLoginFailure(errorDesc: String?, smartLockCredential: CredentialData?)
    }

    val isLoggedIn: Boolean get() = FlipboardManager.instance.isLoggedIn

    /** True while the user has no account of the app's own, so a job that needs one must sign in first. */
    fun isLoginRequired(): Boolean = !isLoggedIn

    /**
     * Signs in to an existing account, so success reports isExistingUser as true and no device
     * credential.
     */
    fun signIn(usernameOrEmail: String, password: String, signInToken: String?, forgetCurrentAccount: Boolean, listener: LoginListener) =
        login(api().loginWithCredentials(usernameOrEmail, password, forgetCurrentAccount), StatusCode.flipboard, true, null, listener)

    /**
     * Creates the account through the connect call with the "signup" action; success reports a new
     * user.
     */
    fun createAccount(email: String, password: String, realName: String?, signInToken: String?, listener: LoginListener) =
        login(api().connectAccount(email, realName, password, null, "signup", signInToken), StatusCode.flipboard, false, null, listener)

    /**
     * The credential goes back to the listener either way, so the caller can tell the device store
     * whether it worked.
     */
    fun loginWithCredential(credential: CredentialData, forgetCurrentAccount: Boolean, listener: LoginListener) =
        login(api().loginWithCredentials(credential.id, credential.password, forgetCurrentAccount), StatusCode.flipboard, true, credential, listener)

    fun loginWithLoginLink(email: String, token: String, listener: LoginListener) =
        login(api().loginWithMagicLink(email, token), StatusCode.flipboard, true, null, listener)

    /**
     * Signs in with [token] from [service]; with [loginOnly] only an existing account is accepted,
     * else an account is made for the service's user when there is none.
     */
    fun loginWithService(service: String, token: String, tokenType: String?, apiServerUrl: String?, loginOnly: Boolean, listener: LoginListener) {
        // loginOnly picks the call: a token login for existing accounts, or else an SSO connect
        // that may create one. For example, service "googleplus" is reported as StatusCode.google.
        val request = if (loginOnly) api().loginWithToken(service, token, tokenType) else api().connectWithSso(service, token, tokenType, apiServerUrl)
        login(request, signInMethodForService(service), loginOnly, null, listener)
    }

    /** Asks the server to mail a one-time sign-in link to [email]; [onDone] gets null or the error to show. */
    fun sendLoginLink(email: String, onDone: (String?) -> Unit) {
        api().requestMagicLink(email)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : ErrorHandler<flipboard.model.FlapObjectResult<*>>() {
                // A refusal without a message gives an empty string rather than null, because null
                // here means success.
                override fun onNext(value: flipboard.model.FlapObjectResult<*>) = onDone(if (value.success) null else value.errormessage ?: "")

                override fun onError(e: Throwable) = onDone(e.message ?: "")
            })
    }

    /** The sign-in method of a service id; Google's sign-in answers as "googleplus". */
    fun signInMethodForService(serviceId: String): StatusCode =
        if (serviceId == "googleplus") StatusCode.google else StatusCode.values().firstOrNull { it.name == serviceId } ?: StatusCode.flipboard

    /**
     * Records a failed connect in the first-launch usage events, with success 0, the method as
     * target and the error type as item type.
     */
    fun logSignInFailure(errorType: String?, signInMethod: StatusCode?, loginOnly: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
            .set(UsageEvent.CommonEventData.target_id, signInMethod)
            .set(UsageEvent.CommonEventData.method, if (loginOnly) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            .set(UsageEvent.CommonEventData.success, 0)
            .set(UsageEvent.CommonEventData.item_type, errorType)
            .submit()
    }

    /** After a sign-in started from a briefing: a new account picks its topics, an existing one goes on home. */
    fun startAccountSetup(loggedIntoExistingAccount: Boolean, navFrom: String) {
        // Only a new account gets the topic picker; an existing one needs nothing more here.
        if (!loggedIntoExistingAccount) {
            val context = FlipboardManager.instance.appContext
            // The activity is started from the application context, which has no task of its own,
            // so the new-task flag is required.
            context.startActivity(Intent().setClassName(context, "flipboard.activities.TopicPickerActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun api() = FlipboardManager.instance.flapClient.api

    /** The account the server answers with becomes the app's user; the listener hears how it went. */
    private fun login(request: Observable<UserInfo>, method: StatusCode, isExistingUser: Boolean, credential: CredentialData?, listener: LoginListener) {
        // The request runs on the IO scheduler, and its answer is handled on the main thread,
        // where the user and the listener are touched.
        request.subscribeOnIo()
            .observeOnMain()
            .subscribe(object : ErrorHandler<UserInfo>() {
                override fun onNext(value: UserInfo) {
                    if (value.success) {
                        // The user is replaced before the listener hears of success, so the
                        // listener already sees the signed-in state.
                        FlipboardManager.instance.setUserFromInfo(value)
                        FlipboardManager.instance.user.fetchMagazines() // for the screens that list them, e.g. the share sheet
                        listener.onLoginSuccess(method, isExistingUser, credential)
                    } else {
                        // A server refusal passes its message, which may be null, on to the
                        // listener.
                        listener.onLoginFailure(value.errormessage, credential)
                    }
                }

                override fun onError(e: Throwable) {
                    // The base ErrorHandler gets the error first; then the listener hears of a
                    // failure with no message.
                    super.onError(e)
                    listener.onLoginFailure(null, credential)
                }
            })
    }
}
