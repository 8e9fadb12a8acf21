/*
 * Runs the screen for changing the account email, where the user types a new address and their
 * current password. Per-field watchers set error messages, and a shared watcher enables the submit
 * button only when both fields are non-blank and free of errors. Submitting, by button or by the
 * keyboard's done or enter action, sends the change request on an IO thread and handles the reply
 * on the main thread. On success the user's services are refreshed and, when a credential helper
 * exists, the stored credential for the old email is replaced before the activity finishes; on a
 * failed reply an error dialog is shown and the button leaves its loading state.
 */
package app.account

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import app.res.R
import app.signin.CredentialManager
import app.signin.GoogleSignInProvider
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import observers.ErrorHandler
import util.getColorCompat
import util.AppBundleUtils
import util.observeOnMain
import util.subscribeOnIo

class ChangeEmailController(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    private val pageTitle: String = activity.getString(R.string.change_email)
    private val tag: String = "change_email"

    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.change_email, null)
    private val currentEmailView = contentView.findViewById<TextView>(R.id.change_email_current)
    private val newEmailInputLayout = contentView.findViewById<TextInputLayout>(R.id.change_email_new_input_layout)
    private val newEmailEditText = contentView.findViewById<TextView>(R.id.change_email_new)
    private val passwordInputLayout = contentView.findViewById<TextInputLayout>(R.id.change_email_password_input_layout)
    private val existingPasswordEditText = contentView.findViewById<TextView>(R.id.change_email_password)
    private val submitButton = contentView.findViewById<IconButton>(R.id.change_email_button)

    // colors so that we don't need to keep looking them up
    private val disabledTintColor = activity.getColorCompat(R.color.button_disabled_tint)
    private val enabledTintColor = activity.getColorCompat(R.color.button_enabled_tint)
    private val enabledTextColor = activity.getColorCompat(R.color.button_enabled_text)
    private val disabledTextColor = activity.getColorCompat(R.color.button_disabled_text)
    /**
     * Null when Google sign-in is unavailable; every use is null-guarded, so credential
     * replacement and activity-result forwarding are then skipped.
     */
    private val emailHelper: CredentialManager? =
        if (GoogleSignInProvider.isAvailable(activity)) CredentialManager(activity) else null

    /**
     * Read once at construction, so it still holds the old address after a successful change,
     * which is what lets the old credential be deleted; it is null when there is no "flipboard"
     * account.
     */
    private val currentEmail = FlipboardManager.instance.user.getAccount("flipboard")?.email

    init {
        currentEmailView.text = currentEmail

        val mandatoryMsg = activity.getString(R.string.account_reason_required)
        val invalidEmailAddressMsg = activity.getString(R.string.account_reason_invalid_email)

        newEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val newEmailText = s.toString()
                // Checks run in order: blank, then format, then sameness with the current email,
                // which reuses the invalid-address message, so typing the current address exactly
                // shows it as invalid.
                newEmailInputLayout.error = when {
                    newEmailText.isBlank() -> mandatoryMsg
                    !Patterns.EMAIL_ADDRESS.matcher(newEmailText).matches() -> invalidEmailAddressMsg
                    newEmailText == currentEmail -> invalidEmailAddressMsg
                    else -> null
                }
            }
        })

        existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                passwordInputLayout.error = if (s.toString().isBlank()) mandatoryMsg else null
            }
        })

        // Registered after the per-field watchers, so, as TextView notifies watchers in the order
        // they were added, it sees the errors they have just set for the same edit.
        val editTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSubmitState(
                    newEmailEditText.text.isNotBlank() && existingPasswordEditText.text.isNotBlank() &&
                            newEmailInputLayout.error == null &&
                            passwordInputLayout.error == null
                )
            }
        }

        newEmailEditText.addTextChangedListener(editTextWatcher)
        existingPasswordEditText.addTextChangedListener(editTextWatcher)

        val editorActionListener = TextView.OnEditorActionListener(this::onEditorAction)
        newEmailEditText.setOnEditorActionListener(editorActionListener)
        existingPasswordEditText.setOnEditorActionListener(editorActionListener)

        submitButton.setOnClickListener(this::onButtonClick)

        // Both fields start empty, so the button starts disabled.
        updateSubmitState(false)
    }

    /**
     * Recomputes the enabling condition instead of reading the button state; returning true only
     * when submitting consumes the action, otherwise default editor handling continues. The key
     * event is null for IME actions, hence the safe call.
     */
    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val logInButtonEnabled = newEmailEditText.text.isNotBlank() &&
                existingPasswordEditText.text.isNotBlank() &&
                newEmailInputLayout.error == null && passwordInputLayout.error == null
        val sendRequest = (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) &&
                logInButtonEnabled

        if (sendRequest) {
            submit()
        }

        return sendRequest
    }

    private fun onButtonClick(v: View?) {
        submit()
    }

    private fun submit() {
        // The editor-action path reaches this without a click, so the button's clickable state is
        // checked here for both paths.
        if (!submitButton.isClickable) {
            return
        }

        AppBundleUtils.hideKeyboard(activity)
        submitButton.showLoading(activity.getString(R.string.change_email_loading))
        // Kept so the same password can be saved with the new email's credential after success.
        val currentPassword = existingPasswordEditText.text.toString()
        val request = FlipboardManager.instance.flapClient.api
            .changeEmail(newEmailEditText.text.toString(), currentPassword)

        // Thrown errors only restore the button through doOnError; no dialog is shown for them,
        // unlike an unsuccessful reply.
        request.subscribeOnIo().observeOnMain()
            .doOnNext { result -> onChangeEmailResult(currentPassword, result ) }
            .doOnError(this::onChangeEmailError)
            .subscribe(ErrorHandler())
    }

    private fun onChangeEmailResult(currentPassword: String, result: UserInfo) {
        if (result.success) {
            FlipboardManager.instance.user.updateServices(result.myServices)
            // Read after updateServices so it reflects the account as returned by the server.
            val newEmail = FlipboardManager.instance.user.getAccount("flipboard")?.email

            // Both addresses must be non-blank to replace the credential; otherwise the activity
            // finishes at once.
            if (emailHelper != null && currentEmail?.isNotBlank() == true && newEmail?.isNotBlank() == true) {
                // Replace the stored credential with one for the new email before finishing
                emailHelper.deleteCredential(currentEmail) { deleteSucceeded: Boolean ->
                    if (deleteSucceeded) {
                        // The activity finishes inside the save callback, so it waits for the save
                        // to complete.
                        emailHelper.saveCredential(activity, newEmail, currentPassword, 3000) {
                            activity.finish()
                        }
                    } else {
                        // If deleting the old credential fails, no new one is saved and the
                        // activity finishes anyway.
                        activity.finish()
                    }
                }
            } else {
                activity.finish()
            }
        } else {
            val errormessage = result.errormessage
            val message = when {
                // Connectivity is checked first, so when offline the network message replaces any
                // server message.
                !FlipboardManager.instance.networkManager.isConnected() -> activity.getString(R.string.network_unavailable)
                errormessage.isNullOrBlank() -> activity.getString(R.string.change_email_error)
                else -> errormessage
            }
            activity.getDialogHelper().showError(message)
            // Restores the button from loading so the user can retry.
            submitButton.showContent()
        }
    }

    private fun onChangeEmailError(t: Throwable) {
        submitButton.showContent()
    }

    /**
     * Colors are set by hand alongside isEnabled, using the tints cached at construction.
     */
    private fun updateSubmitState(enabled: Boolean) {
        submitButton.isEnabled = enabled

        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledTintColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledTintColor)
        }
    }

    override fun getTitle(): String {
        return pageTitle
    }

    override fun getView(): View {
        return contentView
    }

    override fun getPageName(): String {
        return tag
    }

    /**
     * Forwards results to the credential helper when it exists; otherwise they are ignored.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        emailHelper?.onActivityResult(requestCode, resultCode, data)
    }

}
