/*
 * Gives a username field on a TextInputLayout that validates the text locally on every change and
 * asks the server whether the name is free. Each change runs validate(), which sets helper or
 * error text, stores the result in hasValidInput and calls onStateChanged. Texts that pass the
 * full pattern are debounced for 500 ms and sent to checkUsername, and switchMap drops any request
 * overtaken by newer text. A successful response that still matches the text is stored in
 * lastResponse and validation runs again, turning the "checking" state into available or taken.
 */
package flipboard.gui

import android.util.AttributeSet
import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.ObservableSource
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import app.res.AppStrings
import observers.ErrorHandler
import util.ObservableUtils

class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {
    /**
     * Replaced only by successful responses; validate() uses it only while its username equals the
     * current text.
     */
    private var lastResponse: CheckUsernameResponse? = null
    /**
     * The setter revalidates at once, so switching the flag updates the feedback and notifies
     * listeners without any text change.
     */
    var allowEmptyInput = false
        set(value) {
            field = value
            validate()
            onStateChanged.invoke()
        }
    var onStateChanged: () -> Unit = {}

    /**
     * True before any validation has run; only validate() changes it.
     */
    var hasValidInput = true
        private set

    private fun onTextChanged(charSequence: CharSequence) {
        validate()
        onStateChanged.invoke()
    }

    /**
     * With info set, the message appears as helper text even when the input is not valid, as for
     * the "checking" state.
     */
    private fun setFeedback(valid: Boolean, stringId: Int, info: Boolean = false) {
        if (valid || info) {
            helperText = context.getString(stringId)
            error = null
        } else {
            helperText = null
            error = context.getString(stringId)
        }
    }

    /**
     * Branch order matters. The user's current username is accepted first, before any length or
     * character rule. Then come empty, length, characters and the server result. For example, "ab"
     * fails as too short, "a-b-c" fails on characters, and "alice_1" with no matching response
     * stays invalid while showing "checking".
     */
    private fun validate(): Boolean {
        val s = editText?.text?.toString() ?: ""
        val response = lastResponse
        val valid = when {
            s == FlipboardManager.instance.user.getServiceUsername("flipboard") -> {
                setFeedback(true, AppStrings.username_current)
                true
            }
            s.isEmpty() -> {
                if (!allowEmptyInput) {
                    setFeedback(false, AppStrings.username_required)
                    false
                } else {
                    setFeedback(true, AppStrings.optional)
                    true
                }
            }
            s.length < 3 -> {
                setFeedback(false, AppStrings.username_too_short)
                false
            }
            s.length > 15 -> {
                setFeedback(false, AppStrings.username_too_long)
                false
            }
            !isValidUsername(s) -> {
                setFeedback(false, AppStrings.username_invalid_characters)
                false
            }
            // Also true when response is null, so the non-null assertion below is reached only
            // with a response for exactly this text.
            s != response?.username -> {
                setFeedback(false, AppStrings.username_checking, true)
                false
            }
            !response!!.available -> {
                setFeedback(false, AppStrings.username_taken)
                false
            }
            else -> {
                setFeedback(true, AppStrings.username_available)
                true
            }
        }
        hasValidInput = valid
        return valid
    }

    /**
     * Every change is validated, but only texts matching the full pattern reach the debounce and
     * the network call.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        editText?.let { editText ->
            editText.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
            RxTextView.textChanges(editText)
                .doOnNext { onTextChanged(it) }
                .filter { isValidUsername(it) }
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap { checkAvailability(editText, it) }
                .subscribe(ErrorHandler())
        }
    }

    /**
     * The request runs on the IO scheduler and results arrive on the main thread. Responses for
     * text the user has since changed are dropped. Errors turn into an empty stream so the outer
     * text-change chain keeps running.
     */
    private fun checkAvailability(editText: EditText, charSequence: CharSequence): ObservableSource<CheckUsernameResponse> {
        return ObservableUtils.observeOnMain(
            ObservableUtils.subscribeOnIo<CheckUsernameResponse>(
                FlipboardManager.instance.flapClient.api.checkUsername(charSequence.toString())
            ).filter { matchesInputText(editText, it) }
        ).doOnNext { onUsernameChecked(it) }
            .onErrorResumeNext(Observable.empty<CheckUsernameResponse>())
    }

    private fun matchesInputText(editText: EditText, checkUsernameResponse: CheckUsernameResponse): Boolean {
        return editText.text.toString() == checkUsernameResponse.username
    }

    /**
     * An unsuccessful response is not stored, but validation still reruns and listeners are
     * notified.
     */
    private fun onUsernameChecked(checkUsernameResponse: CheckUsernameResponse) {
        if (checkUsernameResponse.success) {
            lastResponse = checkUsernameResponse
            (editText as? UsernameEditText)?.checkUsernameResponse = checkUsernameResponse
        }
        validate()
        onStateChanged.invoke()
    }

    companion object {
        /**
         * The 3 to 15 length in the pattern matches the length checks in validate(), and matches()
         * requires the whole text to fit, so "abc!" fails.
         */
        internal val usernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val partialUsernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        private fun isValidUsername(username: CharSequence): Boolean {
            return !username.isBlank() && usernamePattern.matcher(username).matches()
        }
    }
}
