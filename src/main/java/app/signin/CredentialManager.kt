/*
 * Wraps the Play services credentials client. requestCredentials asks for a saved password
 * credential. On success it hands the credential straight to the listener; otherwise it either
 * starts the system chooser or opens the e-mail hint picker. Both UIs answer through the activity
 * result, so the host activity must forward results to onActivityResult or handleCredentialResult.
 * Those match the request code against the codes stored by the last requestCredentials and
 * saveCredential calls. A save that needs the user's approval keeps its completion callback until
 * that result arrives.
 */
package app.signin

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.ads.AuthResult.CredentialData
import app.ads.AuthResult.StatusCode
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException

/**
 * The device's saved sign-ins (Google Smart Lock for Passwords): reads a saved e-mail and
 * password, or only a hint of the address to use, saves one after a sign-in and deletes one that
 * no longer works.
 */
open class CredentialManager(activity: FragmentActivity) {

    /**
     * onHintRetrieved receives null when the picker could not start or returned no credential.
     */
    interface CredentialListener {
        fun onCredentialRetrieved(userCredential: CredentialData)
        fun onCancelled(signInMethod: StatusCode)
        fun onHintRetrieved(credential: CredentialData?)
    }

    private val client = Credentials.getClient(activity)
    private var listener: CredentialListener? = null
    /**
     * These stay -1 until a request stores real codes. If two codes are equal, the first branch of
     * handleCredentialResult wins: retrieve, then hints, then save.
     */
    private var retrieveRequestCode = -1
    private var hintsRequestCode = -1
    private var saveRequestCode = -1
    /**
     * Set only while a save prompt is showing, and cleared once its result is handled.
     */
    private var onSaveComplete: (() -> Unit)? = null

    /** A saved credential goes to [listener]; without one the user is offered the addresses of the device. */
    fun requestCredentials(activity: Activity, retrieveRequestCode: Int, hintsRequestCode: Int, listener: CredentialListener) {
        // Stored so that a result arriving later through the activity still reaches this listener.
        this.listener = listener
        this.retrieveRequestCode = retrieveRequestCode
        this.hintsRequestCode = hintsRequestCode
        client.request(CredentialRequest.Builder().setPasswordLoginSupported(true).build()).addOnCompleteListener { task ->
            val exception = task.exception
            when {
                // A successful task is assumed to carry a credential. It is marked as saved.
                task.isSuccessful -> listener.onCredentialRetrieved(task.result.credential!!.toData(true))
                // When the user must choose an account, the system chooser starts. Its answer
                // returns under retrieveRequestCode.
                exception is ResolvableApiException && exception.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED ->
                    exception.startResolutionForResult(activity, retrieveRequestCode)
                else -> showHints(activity, hintsRequestCode, listener)
            }
        }
    }

    private fun showHints(activity: Activity, requestCode: Int, listener: CredentialListener) {
        val hintIntent = client.getHintPickerIntent(HintRequest.Builder().setEmailAddressIdentifierSupported(true).build())
        // If the picker cannot start, the listener gets null at once instead of waiting for a
        // result that will never come.
        try {
            activity.startIntentSenderForResult(hintIntent.intentSender, requestCode, null, 0, 0, 0)
        } catch (e: Exception) {
            listener.onHintRetrieved(null)
        }
    }

    /** Saves [id] and [password]; [onComplete] runs once the user agreed or not. */
    fun saveCredential(activity: Activity, id: String, password: String?, requestCode: Int, onComplete: () -> Unit) {
        client.save(Credential.Builder(id).setPassword(password).build()).addOnCompleteListener { task ->
            val exception = task.exception
            // Only a resolvable failure prompts the user. Success, or any other failure, completes
            // at once.
            if (!task.isSuccessful && exception is ResolvableApiException) {
                // The completion is deferred until a result arrives under this code.
                saveRequestCode = requestCode
                onSaveComplete = onComplete
                exception.startResolutionForResult(activity, requestCode)
            } else {
                onComplete()
            }
        }
    }

    fun deleteCredential(id: String, onComplete: (Boolean) -> Unit = {}) {
        // Reports whether the delete succeeded. The default callback ignores the outcome.
        client.delete(Credential.Builder(id).build()).addOnCompleteListener { onComplete(it.isSuccessful) }
    }

    /** Tells [onResult] whether the saved credential is the one of [usernameOrEmail]. */
    fun checkSavedAccount(usernameOrEmail: String, onResult: (Boolean) -> Unit) {
        // The same request as requestCredentials but with no UI. Any failure, including one the
        // user could resolve, yields false. The id comparison is case-sensitive.
        client.request(CredentialRequest.Builder().setPasswordLoginSupported(true).build()).addOnCompleteListener { task ->
            onResult(task.isSuccessful && task.result.credential?.id == usernameOrEmail)
        }
    }

    /**
     * The Boolean of handleCredentialResult is dropped here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        handleCredentialResult(requestCode, resultCode, data)
    }

    /** True when the result was one of this manager's requests. */
    fun handleCredentialResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The credential extra is read before the code is known; it is null when absent.
        val credential: Credential? = data?.getParcelableExtra(Credential.EXTRA_KEY)
        when (requestCode) {
            // A cancelled chooser, or a result without a credential, is reported as
            // onCancelled(StatusCode.flipboard).
            retrieveRequestCode -> if (resultCode == Activity.RESULT_OK && credential != null) {
                listener?.onCredentialRetrieved(credential.toData(true))
            } else {
                listener?.onCancelled(StatusCode.flipboard)
            }
            // A hint is marked unsaved (saved = false) and is null when the user picked nothing.
            hintsRequestCode -> listener?.onHintRetrieved(credential?.toData(false))
            // The callback runs, then is cleared, so a repeated result does not run it twice.
            saveRequestCode -> onSaveComplete?.invoke().also { onSaveComplete = null }
            else -> return false
        }
        return true
    }

    /**
     * Converts a credential to CredentialData. It carries the first ID token or null; the saved
     * flag separates a stored credential from a hint.
     */
    private fun Credential.toData(saved: Boolean) =
        CredentialData(id, password, name, idTokens.firstOrNull()?.idToken, saved)
}
