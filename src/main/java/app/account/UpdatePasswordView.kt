/*
 * Builds a screen for changing the account password by entering the current password and a new
 * one. The constructor inflates the layout and adds text watchers that set an inline error on each
 * field. A shared watcher and an editor-action listener allow submission only when both fields are
 * non-blank and show no error. Submitting sends the change to the server off the main thread. On
 * success the screen hides the keyboard, saves the new password through CredentialManager when one
 * exists, then finishes the activity. The host must pass activity results to handleActivityResult
 * so the save dialog's outcome reaches CredentialManager.
 */
package app.account

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import observers.ErrorHandler
import app.res.AppStrings
import app.res.BackgroundResources
import app.res.IdRes
import app.res.ResourceIds
import app.signin.CredentialManager
import app.signin.GoogleSignInProvider
import util.AppBundleUtils
import util.ObservableUtils

/**
 * Presents a UI for changing one's current password.
 */
class UpdatePasswordView(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    @SuppressLint("InflateParams")
    private val view: View
    private val title: String
    private val key: String
    private val existingPasswordLayout: TextInputLayout
    private val existingPasswordEditText: EditText
    private val newPasswordLayout: TextInputLayout
    private val newPasswordEditText: EditText
    private val submitButton: IconButton
    private val disabledButtonBackgroundColor: Int
    private val enabledButtonBackgroundColor: Int
    private val enabledButtonTextColor: Int
    private val disabledButtonTextColor: Int

    /**
     * This is null when GoogleSignInProvider.isAvailable returns false. Every use checks for null,
     * and saving the new password is then skipped.
     */
    private val smartLock: CredentialManager?

    init {
        title = activity.getString(AppStrings.update_password)
        key = "update_password"
        view = LayoutInflater.from(activity)
            .inflate(ResourceIds.update_password, null)

        val requiredFieldError = activity.getString(AppStrings.required_field_error)
        val passwordTooShortError = activity.getString(AppStrings.password_min_length_error, AppConfig.getConfig().passwordMinLength)

        existingPasswordLayout = view.findViewById(IdRes.update_password_existing_input_layout)
        existingPasswordEditText = view.findViewById(IdRes.update_password_existing)
        existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // A whitespace-only entry counts as blank and gets the required-field error. Any
                // other text clears the error.
                existingPasswordLayout.error = if (s.toString().isBlank()) requiredFieldError else null
            }
        })

        newPasswordLayout = view.findViewById(IdRes.update_password_new_input_layout)
        newPasswordEditText = view.findViewById(IdRes.update_password_new)
        newPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                // The checks run in order. With a minimum of 6, an empty entry shows the required
                // error, "abc" shows the too-short error, and "abcdef" clears the error.
                newPasswordLayout.error = if (text.isBlank()) {
                    requiredFieldError
                } else if (text.length < AppConfig.getConfig().passwordMinLength) {
                    passwordTooShortError
                } else {
                    null
                }
            }
        })

        // This watcher is added to each field after that field's error watcher. TextView calls
        // watchers in the order they were added, so this one reads the error that was just set for
        // the latest edit.
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val enabled = (!existingPasswordEditText.text.isNullOrBlank() && !newPasswordEditText.text.isNullOrBlank()
                        && existingPasswordLayout.error == null && newPasswordLayout.error == null)
                setSubmitButtonState(enabled)
            }
        }
        existingPasswordEditText.addTextChangedListener(watcher)
        newPasswordEditText.addTextChangedListener(watcher)

        // Enter or the IME done action submits only when both fields are filled and neither shows an error, and it
        // reports the event handled only then, so otherwise the keyboard keeps its default
        // behaviour.
        val editorActionListener: TextView.OnEditorActionListener = TextView.OnEditorActionListener { _, actionId, event ->
            val performSubmit = (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER)
                    && existingPasswordLayout.error == null
                    && newPasswordLayout.error == null
                    && !existingPasswordEditText.text.isNullOrBlank() && !newPasswordEditText.text.isNullOrBlank()
            if (performSubmit) {
                submitPasswordChange()
            }
            performSubmit
        }
        existingPasswordEditText.setOnEditorActionListener(editorActionListener)
        newPasswordEditText.setOnEditorActionListener(editorActionListener)

        submitButton = view.findViewById(IdRes.update_password_button)
        submitButton.setOnClickListener { submitPasswordChange() }

        disabledButtonBackgroundColor = ObservableUtils.getColorCompat(activity, BackgroundResources.button_disabled_background)
        enabledButtonBackgroundColor = ObservableUtils.getColorCompat(activity, BackgroundResources.button_enabled_background)
        enabledButtonTextColor = ObservableUtils.getColorCompat(activity, BackgroundResources.button_enabled_text)
        disabledButtonTextColor = ObservableUtils.getColorCompat(activity, BackgroundResources.button_disabled_text)

        smartLock = if (GoogleSignInProvider.isAvailable(activity)) {
            CredentialManager(activity)
        } else {
            null
        }

        // The button starts disabled because both fields start empty, and only the shared watcher
        // enables it.
        setSubmitButtonState(false)
    }

    private fun submitPasswordChange() {
        if (submitButton.isClickable) {
            val loadingHint = activity.getString(AppStrings.updating_password)
            // On a failed response or an error, showContent undoes the loading state. On success
            // the activity finishes instead.
            submitButton.showLoading(loadingHint)
            // The new password is read before the async call, so the value later saved as a
            // credential is the one that was sent to the server.
            val newPassword = newPasswordEditText.text.toString()
            // The API call runs on the IO scheduler and its result is delivered on the main
            // thread, where handleResponse and onPasswordChangeError update views.
            ObservableUtils.observeOnMain(
                ObservableUtils.subscribeOnIo(
                    FlipboardManager.instance.flapClient
                        .api
                        .changePassword(existingPasswordEditText.text.toString(), newPassword)
                )
            )
                .doOnNext { result -> handleResponse(newPassword, result) }
                .doOnError { throwable -> onPasswordChangeError(throwable) }
                .subscribe(ErrorHandler())
        }
    }

    private fun handleResponse(newPassword: String, result: FlipboardBaseResponse) {
        if (result.success) {
            AppBundleUtils.hideKeyboard(activity)

            // If there is no account of type "flipboard", no username or no credential manager,
            // the screen closes at once and no credential is saved.
            val account = FlipboardManager.instance.user.getAccount("flipboard")
            if (account == null || account.username == null || smartLock == null) {
                activity.finish()
                return
            }

            val usernameOrEmail = account.username!!
            // If a saved credential matches the username, the username is kept as the account
            // name. Otherwise the account email is used, falling back to the username when the
            // email is null.
            smartLock.checkSavedAccount(usernameOrEmail) { success ->
                val accountNameToUse = if (success) {
                    usernameOrEmail
                } else {
                    account.email ?: usernameOrEmail
                }

                // The activity finishes only once the save callback fires. The request code routes
                // the save dialog's result back through handleActivityResult.
                smartLock.saveCredential(activity, accountNameToUse, newPassword, REQUEST_SAVE_CREDENTIAL) {
                    activity.finish()
                }
            }
        } else {
            // Show an error from the server:
            var errorMessage = result.errormessage
            // With no connection, the offline error replaces any server message. When connected, a
            // null or blank server message is replaced by the generic failure text.
            if (!FlipboardManager.instance.networkManager.isConnected()) {
                errorMessage = activity.getString(AppStrings.offline_error)
            } else if (errorMessage.isNullOrBlank()) {
                errorMessage = activity.getString(AppStrings.update_password_failed)
            }
            activity.getDialogHelper().showError(errorMessage)
            submitButton.showContent()
        }
    }

    /**
     * This is called from doOnError, so it only restores the button, and the error still continues
     * on to the ErrorHandler subscriber.
     */
    private fun onPasswordChangeError(throwable: Throwable) {
        submitButton.showContent()
    }

    /**
     * Sets the enabled flag and switches the text colour and background tint between the enabled
     * and disabled pairs loaded in the constructor.
     */
    private fun setSubmitButtonState(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledButtonTextColor)
            submitButton.setBackgroundTintColor(enabledButtonBackgroundColor)
        } else {
            submitButton.setTextColor(disabledButtonTextColor)
            submitButton.setBackgroundTintColor(disabledButtonBackgroundColor)
        }
    }

    /**
     * The page name is the fixed key "update_password", not the localized title.
     */
    override fun getPageName(): String {
        return key
    }

    override fun getView(): View {
        return view
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded here. With no credential manager, this does nothing.
        smartLock?.onActivityResult(requestCode, resultCode, data)
    }

    override fun getTitle(): String {
        return title
    }

    companion object {
        /** The request code of the dialog that saves the new password as the device's sign-in. */
        private const val REQUEST_SAVE_CREDENTIAL = 3001
    }
}
