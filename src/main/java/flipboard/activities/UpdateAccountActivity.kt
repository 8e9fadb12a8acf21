/*
 * Lets the user edit the name, username, bio, avatar and private-profile setting of their
 * "flipboard" account, then sends the changes to the server. onCreate fills the fields from that
 * account and connects the text watchers and the username input's state callback to
 * updateSaveButtonState, which rechecks all fields on every edit and then enables or greys out the
 * save button. Saving runs submitUpdate, which calls updateAccountInfo behind a progress dialog.
 * On success it copies the same values into the local account and closes the screen; on failure it
 * shows an error. The private switch goes through a privacy dialog whose three callbacks disable
 * the controls, re-enable them, or toggle the switch.
 */
package flipboard.activities

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import app.res.DimenRes
import app.res.IdRes
import app.res.R
import app.res.AppStrings
import dialogs.ProgressDialog
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindView as bind
import flipboard.gui.bindInteger
import flipboard.service.AppConfig
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import flipboard.util.ActivityNavigator
import app.ads.ViewContextUtils
import util.ColorUtils
import util.ObservableUtils
import observers.ErrorHandler

/**
 * Allows modifying the user's profile.
 */
class UpdateAccountActivity : FlipboardActivity() {
    private val nameEditText: EditText by bind(IdRes.update_account_name)
    private val usernameEditText: EditText by bind(IdRes.update_account_username)
    private val bioEditText: EditText by bind(IdRes.update_account_bio)
    private val nameTextInput: TextInputLayout by bind(IdRes.update_account_name_input)
    private val usernameTextInput: UsernameTextInput by bind(IdRes.update_account_username_input)
    private val bioTextInput: TextInputLayout by bind(IdRes.update_account_bio_input)
    private val privateToggleContainer: View by bind(IdRes.update_account_private_container)
    private val privateToggleSwitch: CompoundButton by bind(IdRes.update_account_private_switch)
    private val actionBarButton: TextView by bind(IdRes.update_account_save)
    private val maxUsernameLength: Int by bindInteger(DimenRes.maxUsername)
    private val maxBioLength: Int by bindInteger(DimenRes.maxBio)
    /**
     * Assigned in onCreate only after the account lookup succeeds, so submitUpdate can use it only
     * after that point.
     */
    private lateinit var avatarChooserComponent: AvatarChooserComponent

    override fun getScreenName() = "account_update"

    /**
     * Reading this getter also sets or clears the error under nameTextInput, and it checks the
     * name field's length. An empty name gets the "missing" error, and a name longer than
     * maxUsernameLength gets the "too long" error. For example, with a limit of 30, a 30-character
     * name passes and a 31-character name fails.
     */
    private val isUsernameValid: Boolean
        get() {
            var valid = true
            val length = nameEditText.text.length

            if (length == 0) {
                nameTextInput.error = getString(AppStrings.account_update_username_miss)
                valid = false
            } else if (length > maxUsernameLength) {
                nameTextInput.error = getString(AppStrings.change_avatar_username_too_long)
                valid = false
            } else {
                nameTextInput.error = null
            }

            return valid
        }

    /**
     * Also sets or clears the error label as it is read. There is no minimum, so an empty bio is
     * valid, and a length equal to maxBioLength still passes.
     */
    private val isBioValid: Boolean
        get() {
            return if (bioEditText.text.length > maxBioLength) {
                bioTextInput.error = getString(AppStrings.change_avatar_username_too_long)
                false
            } else {
                bioTextInput.error = null
                true
            }
        }

    /**
     * The && stops at the first false, so when the name is invalid the bio getter is not read and
     * its error label keeps its previous state.
     */
    fun updateSaveButtonState() {
        val enabled = isUsernameValid && isBioValid && usernameTextInput.hasValidInput
        actionBarButton.isEnabled = enabled
        actionBarButton.setTextColor(
                if (enabled) ColorUtils.getColor(this, R.color.action_text)
                else ColorUtils.getColor(this, R.color.gray_medium))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate may already have finished the activity, so the layout is not inflated and
        // no views are bound.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.update_account_activity)
        // The dialog receives the new checked state. The first callback locks both the row and the
        // switch, the second unlocks them, and the third flips the switch.
        privateToggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            AppPromptManager.showPrivacyChangeDialog(
                    this@UpdateAccountActivity,
                    isChecked,
                    {
                        privateToggleContainer.isEnabled = false
                        privateToggleSwitch.isEnabled = false
                    },
                    {
                        privateToggleContainer.isEnabled = true
                        privateToggleSwitch.isEnabled = true
                    },
                    {
                        privateToggleSwitch.toggle()
                    })
        }
        actionBarButton.setOnClickListener { submitUpdate() }
        // Tapping anywhere on the row flips the switch, which goes through the same privacy
        // listener.
        privateToggleContainer.setOnClickListener { privateToggleSwitch.toggle() }

        // With no account stored under this key there is nothing to edit, so the screen closes
        // before any field is filled.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        if (account == null) {
            finish()
            return
        }

        val explanationTextView: TextView = findViewById(IdRes.update_account_avatar_subtitle)
        explanationTextView.paint?.isUnderlineText = true

        val thumbnailImageView: ImageView = findViewById(IdRes.update_account_avatar)
        avatarChooserComponent = AvatarChooserComponent(this, thumbnailImageView, explanationTextView)

        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })

        usernameEditText.setText(account.username)
        // Username validation lives inside UsernameTextInput; this callback only re-runs the
        // save-button check, which reads its hasValidInput.
        usernameTextInput.onStateChanged = { updateSaveButtonState() }

        bioEditText.setText(account.userService.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })

        privateToggleSwitch.isChecked = FlipboardManager.instance.user.privateProfile
        findViewById<View>(IdRes.update_account_help).setOnClickListener {
            ActivityNavigator.openUrl(this, null,
                    FlipboardManager.instance.getAuthenticatedUrl(AppConfig.getConfig().accountHelpURLString),
                    "profile")
        }
    }

    /**
     * For a read-only user, the save tap does nothing: no dialog is shown and no request is made.
     */
    private fun submitUpdate() {
        if (FlipboardManager.instance.user.isReadOnly) {
            return
        }

        val name = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val newUsername = usernameEditText.text.toString().trim()
        // The chosen avatar URL is sent as the image id and later stored as profileImageUrl.
        val coverImageId = avatarChooserComponent.getSelectedAvatarUrl()
        val progressDialog = ProgressDialog(this, AppStrings.please_wait)
        // Cancelling only dismisses the dialog; it does not unsubscribe from the request.
        progressDialog.setOnCancelListener { dismissDialogSafely(it) }
        showDialogSafely(progressDialog)
        val observable = ObservableUtils
                .observeOnMain(ObservableUtils.subscribeOnIo(FlipboardManager.instance.updateAccountInfo(name, coverImageId, bio, newUsername)))
                .doOnComplete {
                    // The server call has completed, so the local account copy gets the same
                    // trimmed values and is saved through updateAccount before the screen closes.
                    val account = FlipboardManager.instance.user.getAccount("flipboard")
                    if (account != null) {
                        account.userService.username = newUsername
                        account.userService.name = name
                        account.userService.description = bio
                        account.userService.profileImageUrl = coverImageId
                        FlipboardManager.instance.user.updateAccount(account)
                    }
                    dismissDialogSafely(progressDialog)
                    finish()
                    onBackFinished()
                }
                .doOnError {
                    dismissDialogSafely(progressDialog)
                    val errorMessage: String
                    // The error message depends on connectivity: offline gives the network
                    // message, and otherwise a generic try-again message is shown.
                    if (!FlipboardManager.instance.networkManager.isConnected()) {
                        errorMessage = getString(AppStrings.network_error_message)
                    } else {
                        errorMessage = getString(AppStrings.something_went_wrong_was_try)
                    }
                    dialogHelper.showError(errorMessage)
                }

        // The request does not start until this subscribe. The chain is first passed through
        // bindToLifecycle with this activity.
        ViewContextUtils
                .bindToLifecycle(observable, this)
                .subscribe(ErrorHandler())
    }

}
