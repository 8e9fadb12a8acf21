/*
 * Runs the account screen where a user signs in or signs up through single-sign-on buttons, email
 * and password, a saved credential or an emailed login link, and then fills in profile details for
 * a new account. A ViewFlipper shows one LoginStep page at a time. On the email page, a
 * LoginInputStep decides whether the password field, help link and login-link button appear; both
 * values live in LoginState, which createViewModel hands to the base class. Text watchers validate
 * input and enable the next buttons, and submitEmail asks the server about the entered email or
 * username to pick the password step. Provider, credential and link logins end in onLoginSuccess:
 * existing users finish at once through finishWithResult, and new users go to the details page,
 * which finishes after submitDetails. The email paths use their own listeners, and pages must be
 * changed through showPage so that state.page stays in step with the flipper.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import app.res.R
import events.AccountCreatedEvent
import events.ExistingAccountLoginEvent
import events.LoginEvents
import app.experiments.LoginLinkExperiment
import app.experiments.Override768Experiment
import util.StringFormatter as StringFormat
import extensions.hideSoftKeyboard
import util.observeOnMain
import util.subscribeOnIo
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLTextInputEditText
import flipboard.gui.IconButton
import flipboard.gui.InputValidator
import flipboard.gui.SimpleTextWatcher as TextWatcherAdapter
import flipboard.gui.ToastUtils as ToastHelper
import flipboard.gui.UsernameRules
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindColor
import flipboard.gui.bindInteger
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.LinkHelper
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.AppConfig
import flipboard.service.DialogHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator
import app.ads.AuthResult
import app.ads.FirstLaunchHelper2
import helpers.SignUpReporter
import util.bindTo
import app.account.ActivityStateViewModel
import app.account.TopicPage
import app.account.LoginInputStep
import app.account.LoginStep
import app.account.LoginResult
import reactive.SimpleObserver as ObserverAdapter
import app.signin.SignInController
import app.signin.CredentialManager
import app.signin.SignInResultListener

/**
 * Allows the user to pick among facebook, google, and email ways to login.
 */
class AccountLoginActivity : FlipboardActivity(), AuthResult.LoginListener, SignInResultListener {

    /**
     * Text color of emailNextButton and detailsNextButton whenever their validity is recomputed:
     * enabledColor when every check passes, disabledColor otherwise.
     */
    private val enabledColor: Int by bindColor(R.color.section_user_tabs_active)
    private val disabledColor: Int by bindColor(R.color.red)

    /**
     * Bound to the same view id as viewFlipper, so both names reach one view. It slides up from
     * its own height in animateContentIn and back down in finish.
     */
    private val contentLayout: View by bindView(R.id.view_flipper)
    
    /**
     * showPage sets displayedChild to LoginStep.index, so the order of the flipper's children in
     * the layout has to match those indexes.
     */
    private val viewFlipper: ViewFlipper by bindView(R.id.view_flipper)

    // UI for buttons page
    private val skipButton: View by bindView(R.id.skip_button)
    /**
     * Both header texts are chosen in onCreate from the briefing extras, loginOnly and the
     * experiment flag.
     */
    private val buttonsHeaderTextView: TextView by bindView(R.id.signup_header)
    /**
     * In the enthusiast flow this text can be set to an empty string, and setupEmailFields then
     * hides the view.
     */
    private val buttonsSubheaderTextView: TextView by bindView(R.id.signup_subheader)
    /**
     * In the classic flow a click opens the email login page. In the enthusiast flow
     * setupEmailFields relabels it and gives it either the email sign-in or the sign-up click
     * handler.
     */
    private val emailButton: IconButton by bindView(R.id.email_button)
    /**
     * Each single-sign-on button is shown only when the matching init call on loginHelper returns
     * true; otherwise it is GONE.
     */
    private val googleSsoButton: View by bindView(R.id.google_sso)
    private val facebookSsoButton: View by bindView(R.id.facebook_sso)
    private val twitterSsoButton: View by bindView(R.id.twitter_sso)
    private val samsungSsoButton: View by bindView(R.id.samsung_sso)
    /**
     * Filled in by LinkHelper.setupTosAndPrivacy with navFrom.
     */
    private val tosAndPrivacyTextView: TextView by bindView(R.id.tos_and_privacy_link)

    // UI for login page
    private val emailButtonLoginLink: TextView by bindView(R.id.email_button_login_link)
    /**
     * Header and subheader text come from the resource ids carried by the current LoginInputStep.
     */
    private val emailHeaderTextView: TextView by bindView(R.id.login_header)
    private val emailSubheaderTextView: TextView by bindView(R.id.login_subheader)
    /**
     * Holds the error that emailSubmitValidator reads to enable the next button, so this error
     * doubles as the field's validity flag.
     */
    private val usernameOrEmailInputLayout: TextInputLayout by bindView(R.id.username_or_email_input_layout)
    /**
     * Each edit is copied into state.emailInput. A real change resets the step to
     * initialInputState, which hides and clears the password.
     */
    private val usernameOrEmailEditText: EditText by bindView(R.id.username_or_email_edit_text)

    // UI for user details page
    private val avatarImageView: ImageView by bindView(R.id.avatar_image_view)
    /**
     * Full name field on the details page. It is prefilled from the account on signup, or from a
     * saved credential.
     */
    private val fullNameEditText: FLTextInputEditText by bindView(R.id.full_name_edit_text)
    private val fullNameTextLayout: TextInputLayout by bindView(R.id.full_name_input_layout)
    /**
     * Its hasValidInput, together with the field validators, decides whether detailsNextButton is
     * enabled.
     */
    private val usernameTextLayout: UsernameTextInput by bindView(R.id.details_username_input_layout)
    private val usernameEditText: FLTextInputEditText by bindView(R.id.details_username_edit_text)
    /**
     * The bio field is used only in the enthusiast flow; otherwise onCreate hides both the field
     * and its layout.
     */
    private val userBioTextLayout: TextInputLayout by bindView(R.id.user_bio_input_layout)
    private val userBioEditText: FLTextInputEditText by bindView(R.id.user_bio_edit_text)

    // Shared views
    private val passwordInputLayout: TextInputLayout by bindView(R.id.password_input_layout)
    private val passwordEditText: EditText by bindView(R.id.password_edit_text)
    /**
     * Visible only on the INPUT_PASSWORD_LOGIN step; a click opens the account help URL.
     */
    private val helpLinkTextView: TextView by bindView(R.id.help_link_text_view)
    /**
     * Enabled only while the email error, and after the first step also the password error, is
     * null. A click goes to submitEmail or submitSignIn, depending on the step.
     */
    internal val emailNextButton: IconButton by bindView(R.id.email_next_button)
    /**
     * Starts disabled and is enabled by refreshNextButtonState once every details field validates.
     */
    private val detailsNextButton: IconButton by bindView(R.id.details_next_button)

    // View configuration parameters
    private val usernameMaxLength: Int by bindInteger(R.integer.cfg_username_limit)
    /**
     * Length cap checked by the bio validator in the enthusiast flow.
     */
    private val bioMaxLength: Int by bindInteger(R.integer.cfg_user_bio_limit)
    private val requiredFieldMessage: String by bindString(R.string.required_field)
    private val fullNameErrorMessage: String by bindString(R.string.flap_age_error_title)
    private val invalidEmailMessage: String by bindString(R.string.account_invalid_email_or_username_error)
    /**
     * Lazy so that getString and the config lookup run on first use, after the activity has a
     * context, rather than during construction. The message is formatted with passwordMinLength.
     */
    private val passwordLengthMessage by lazy { getString(R.string.signup_minimum_character_count, AppConfig.getConfig().passwordMinLength) }
    private val lengthLimitMessage: String by bindString(R.string.account_length_limit)
    private val signInProgressText: String by bindString(R.string.sign_in_loading)
    private val signUpProgressText: String by bindString(R.string.create_account_loading)

    /**
     * The cast throws if the holder returns anything other than a LoginState. Every other member
     * reads and writes screen state through this one object.
     */
    private val state by lazy { ViewModelHolder(this).invoke() as LoginState }

    /**
     * Rejects only empty text.
     */
    private val requiredFieldValidator by lazy { InputValidator(requiredFieldMessage) { it.isNotEmpty() } }
    /**
     * Decides in submitEmail whether the input is checked as an email or as a username.
     */
    private val emailValidator by lazy { InputValidator(invalidEmailMessage) { Patterns.EMAIL_ADDRESS.matcher(it).matches() } }
    /**
     * Rejects blank text, so "   " passes requiredFieldValidator but fails here.
     */
    private val fullNameValidator by lazy { InputValidator(fullNameErrorMessage) { it.isNotBlank() } }

    /**
     * Assigned in onCreate before any click listener is attached. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginHelper: SignInController
    /**
     * The first email step: INPUT_EMAIL_LOGIN_ONLY when loginOnly, otherwise INPUT_EMAIL. The
     * watchers, onBackPressed, onNextClicked and applyInputState all compare the current step
     * against this value.
     */
    private var initialInputState: LoginInputStep = LoginInputStep.INPUT_EMAIL

    private lateinit var avatarChooserComponent: AvatarChooserComponent

    override fun getScreenName(): String = "account_login"

    override fun createViewModel(): LoginState = state

    /**
     * Read from extra_is_login_only. It changes the headers, the first email step, and whether a
     * valid checkEmail answer may lead to signup.
     */
    private var loginOnly = false
    
    /**
     * Read from in_first_launch. The skip click tracks only when it is set, and every
     * FirstLaunchHelper2 call receives it.
     */
    internal var inFirstLaunch = false
    
    /**
     * Combined with FlipboardManager.isBriefingApp to build the SignInController.
     */
    private var initializedFromBriefing = false
    
    /**
     * Keeps "unknown" when extra_nav_from is absent. The value "login_link" turns on the
     * invalid-link toast.
     */
    internal var navFrom: String = "unknown"

    /**
     * The order matters. The layout is set before any bound view is touched, the listeners are
     * attached before the first applyInputState so its setText calls reach them, and
     * initialInputState is fixed before state.initialize copies it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LoginLinkExperiment.shouldShowLoginLink()

        /*
         * Set initial mode parameters
         */

        /*
         * Initialize UI components
         */
        setContentView(if (Override768Experiment.shouldUseEnthusiastFlow) R.layout.account_login_new_activity else R.layout.account_login_activity)

        // Check extras
        with(intent) {
            // Missing extras default to false, so createIntent callers that omit a flag get the
            // full signup flow.
            loginOnly = getBooleanExtra("extra_is_login_only", false)
            inFirstLaunch = getBooleanExtra("in_first_launch", false)
            initializedFromBriefing = getBooleanExtra("extra_initialized_from_briefing", false)
            // The elvis operator keeps the default "unknown" when the extra is missing.
            navFrom = getStringExtra("extra_nav_from") ?: navFrom

            // Skip button click
            if (getBooleanExtra("extra_show_skip_button", false)) {
                // Skipping returns RESULT_OK with no data, so startForResult reports success with
                // logged_into_existing_account false.
                skipButton.setOnClickListener {
                    if (inFirstLaunch) {
                        LoginEvents.trackSkip(navFrom)
                    }
                    setResult(RESULT_OK)
                    finish()
                }
            } else {
                // Without extra_show_skip_button the skip button is removed from the layout.
                skipButton.visibility = View.GONE
            }
        }
        
        LinkHelper.setupTosAndPrivacy(tosAndPrivacyTextView, navFrom)

        // The flag passed is true when either the intent said so or the app itself is the briefing
        // app.
        loginHelper = SignInController(this, initializedFromBriefing || FlipboardManager.instance.isBriefingApp(), this)

        // The integers passed to the init calls are handed on unchanged to SignInController.
        googleSsoButton.visibility = if (loginHelper.initGoogle(131)) { View.VISIBLE } else { View.GONE }
        facebookSsoButton.visibility = if (loginHelper.initFacebook()) { View.VISIBLE } else { View.GONE }
        twitterSsoButton.visibility = if (loginHelper.initTwitter()) { View.VISIBLE } else { View.GONE }
        samsungSsoButton.visibility = if (loginHelper.initSamsung(133, 134)) { View.VISIBLE } else { View.GONE }

        // Set the header text and action type based on if we were started from a briefing
        val briefingActionType = intent.getIntExtra("briefing_action_type", -1)
        // Read together with briefingActionType, which defaults to -1 when absent.
        val briefingTopicName = intent.getStringExtra("briefing_topic_name")
        // Example: type 1 with topic "Science" formats to_follow_this_topic with that name; type 1
        // without a name uses the default string; type 2 uses to_share_this_shortcut; -1 falls to
        // the else branch, where loginOnly wins over the experiment flag.
        buttonsHeaderTextView.text = when (briefingActionType) {
            1 -> if (briefingTopicName != null) StringFormat.format(getString(R.string.to_follow_this_topic), briefingTopicName) else getString(R.string.to_follow_this_topic_default)
            2 -> getString(R.string.to_share_this_shortcut)
            else -> if (loginOnly) getString(R.string.create_profile_header) else if (Override768Experiment.shouldUseEnthusiastFlow) getString(R.string.welcome_header) else getString(R.string.name_your_magazine)
        }
        // Types 1 and 2 share one rule. In the else branch the enthusiast flow gets "", which
        // setupEmailFields turns into a hidden subheader.
        buttonsSubheaderTextView.text = when (briefingActionType) {
            1, 2 -> if (briefingTopicName != null) StringFormat.format(getString(R.string.here_are_suggested_stories), briefingTopicName) else getString(R.string.sign_in_default)
            else -> if (loginOnly) getString(R.string.use_existing_profile) else if (Override768Experiment.shouldUseEnthusiastFlow) "" else getString(R.string.personalize_your_experience)
        }

        // Initialize email sign in fields
        emailNextButton.isEnabled = false
        // Comparing with state.emailInput means setting the same text again, as a restore does,
        // does not reset the step. Otherwise any change drops back to the first step, because the
        // server check done for the old text no longer applies.
        usernameOrEmailEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                val updatedText = s.toString()
                if (state.emailInput != updatedText) {
                    state.emailInput = updatedText
                    applyInputState(initialInputState)
                }
                // Blank input gets requiredFieldMessage. Input matching neither the email pattern
                // nor the username pattern gets invalidEmailMessage. Anything else clears the
                // error.
                usernameOrEmailInputLayout.error = when {
                    updatedText.isBlank() -> requiredFieldMessage
                    !Patterns.EMAIL_ADDRESS.matcher(updatedText).matches() && !UsernameRules.usernamePattern().matcher(updatedText).matches() -> invalidEmailMessage
                    else -> null
                }
            }
        })
        // Added to the email field after the error watcher, so on each edit it reads the error
        // that watcher has just set.
        val emailSubmitValidator: TextWatcherAdapter = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                // On the first step only the email error counts; once a password step is shown,
                // both errors must be null.
                val isValid = if (state.inputState == initialInputState) {
                    usernameOrEmailInputLayout.error == null
                } else {
                    usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null
                }
                emailNextButton.isEnabled = isValid
                emailNextButton.setTextColor(if (isValid) enabledColor else disabledColor)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(emailSubmitValidator)
        // A blank password gets requiredFieldMessage. A short one gets passwordLengthMessage only
        // when the current step has enforcePasswordCharacterLimit. With a minimum of 8, "secret"
        // fails on such a step but passes on one without the limit.
        passwordEditText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                val updatedText = s.toString()
                passwordInputLayout.error =
                    when {
                        updatedText.isBlank() -> requiredFieldMessage
                        state.inputState.enforcePasswordCharacterLimit && updatedText.length < AppConfig.getConfig().passwordMinLength -> passwordLengthMessage
                        else -> null
                    }
            }
        })
        // Registered after the password error watcher, so validity uses the fresh password error.
        passwordEditText.addTextChangedListener(emailSubmitValidator)

        detailsNextButton.isEnabled = false

        // Enables the details next button only when every details field passes validation
        fun refreshNextButtonState() {
            // Because && stops at the first failing check, the later fields are not validated on
            // that pass. The bio is part of the chain only in the enthusiast flow.
            val isValid = if (Override768Experiment.shouldUseEnthusiastFlow) {
                fullNameEditText.validate(fullNameTextLayout)
                        && usernameEditText.validate()
                        && userBioEditText.validate(userBioTextLayout)
                        && usernameTextLayout.hasValidInput
            } else {
                fullNameEditText.validate(fullNameTextLayout)
                        && usernameEditText.validate()
                        && usernameTextLayout.hasValidInput
            }
            detailsNextButton.isEnabled = isValid
            detailsNextButton.setTextColor(if (isValid) enabledColor else disabledColor)
        }

        // One watcher is shared by full name, username and, in the enthusiast flow, bio, so an
        // edit to any of them recomputes the button.
        val detailsTextWatcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                refreshNextButtonState()
            }
        }
        fullNameEditText.addTextChangedListener(detailsTextWatcher)
        // The full name length is checked against usernameMaxLength.
        val fullNameLengthValidator = InputValidator(lengthLimitMessage) { inputText -> inputText.length <= usernameMaxLength }
        // addValidator returns the field, which lets the three validators be chained: required,
        // non-blank, then length.
        fullNameEditText.addValidator(requiredFieldValidator).addValidator(fullNameValidator).addValidator(fullNameLengthValidator)

        // Validation also runs when focus leaves the field, so the error appears before the user
        // presses next.
        fullNameEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onFullNameFocusChanged(v, hasFocus) }

        usernameTextLayout.allowEmptyInput = true
        // hasValidInput can change without a text edit, so each state change reported by the
        // username input recomputes the button too.
        usernameTextLayout.onStateChanged = {
            refreshNextButtonState()
        }

        usernameEditText.addTextChangedListener(detailsTextWatcher)

        // The enthusiast flow puts sign-up fields and the bio on the pages. The classic flow hides
        // the bio and lets emailButton open the email login page.
        if (Override768Experiment.shouldUseEnthusiastFlow) {
            setupEmailFields()
            userBioEditText.addTextChangedListener(detailsTextWatcher)
            val bioHint = getString(R.string.onboarding_profile_creation_bio_hint)
            val bioTitle = getString(R.string.account_setup_bio_field_title)
            // Gives the bio field its title and hint through its layout.
            userBioEditText.bindHints(userBioTextLayout, bioTitle, bioHint)
            // Rejects a bio longer than bioMaxLength; a bio of exactly bioMaxLength characters
            // passes.
            userBioEditText.addValidator(InputValidator(lengthLimitMessage) { inputText ->
                inputText.length <= bioMaxLength
            })
        } else {
            userBioEditText.visibility = View.GONE
            userBioTextLayout.visibility = View.GONE
            emailButton.setOnClickListener { startEmailLogin() }
        }

        // Once an avatar is chosen, focus moves to the first empty details field.
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView) {
            focusFirstEmptyField()
        }

        // Resuming pending details marks login as completed, so onDestroy skips its exit tracking,
        // and goes straight to the details page. Otherwise an enter event is tracked for the
        // current page.
        if (LoginEvents.hasPendingAccountDetails()) {
            state.loginCompleted = true
            startDetailsInput()
        } else {
            FirstLaunchHelper2.trackEnter(inFirstLaunch, state.page.usageName, navFrom)
        }

        // Recomputed here because startEmailLogin and startEmailSignIn also set it. The value must
        // be ready before state.initialize and applyInputState below.
        initialInputState = if (loginOnly) {
            LoginInputStep.INPUT_EMAIL_LOGIN_ONLY
        } else {
            LoginInputStep.INPUT_EMAIL
        }

        // Runs only the first time this LoginState is initialized; later calls keep the stored
        // inputState.
        state.initialize {
            inputState = initialInputState
        }

        // Restores whatever page and step LoginState holds. applyInputState also clears the
        // password field.
        showPage(state.page)
        applyInputState(state.inputState)
        emailButtonLoginLink.setOnClickListener { sendLoginLink() }
        googleSsoButton.setOnClickListener { view -> onGoogleClicked(view) }
        facebookSsoButton.setOnClickListener { view -> onFacebookClicked(view) }
        twitterSsoButton.setOnClickListener { view -> onTwitterClicked(view) }
        samsungSsoButton.setOnClickListener { view -> onSamsungClicked(view) }
        helpLinkTextView.setOnClickListener { openAccountHelp() }
        emailNextButton.setOnClickListener { onNextClicked() }
        detailsNextButton.setOnClickListener { submitDetails() }
        usernameOrEmailEditText.setOnEditorActionListener { v, actionId, event -> onEmailEditorAction(v, actionId, event) }
        passwordEditText.setOnEditorActionListener { v, actionId, event -> onPasswordEditorAction(v, actionId, event) }
        // Posted so that the layout has been measured. In onCreate the height is still 0, and the
        // slide would start from 0 and show no movement.
        contentLayout.post { animateContentIn() }

        // A login link needs both values; either one missing or empty ends onCreate here.
        val loginLinkEmail: String? = intent.getStringExtra("login_link_email")
        val loginLinkToken: String? = intent.getStringExtra("login_link_token")

        if (loginLinkEmail.isNullOrEmpty() || loginLinkToken.isNullOrEmpty()) {
            // If coming from login link, tell the user the link is invalid
            if (navFrom == "login_link") {
                // The toast appears only when the screen was opened for a login link, so the other
                // entry points stay silent.
                ToastHelper.show(this, getString(R.string.login_link_invalid))
            }
            return
        }

        // The result arrives at this activity's onLoginSuccess or onLoginFailure, which dismiss
        // the progress dialog.
        setLoginInProgress(true)
        AuthResult.loginWithLoginLink(loginLinkEmail, loginLinkToken, this)
    }

    /**
     * Only a visit that never logged in is tracked as an exit, with no method and a success value
     * of 0. Successful paths set loginCompleted first.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!state.loginCompleted) {
            FirstLaunchHelper2.trackExit(inFirstLaunch,
                          state.page.usageName,
                          navFrom,
                          null, false, null, 0)
        }
    }

    /**
     * Called by SignInController once a provider returns a token. The token is exchanged through
     * AuthResult, and the answer comes back to this activity.
     */
    override fun onSuccess(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?) {
        setLoginInProgress(true)
        AuthResult.loginWithService(serviceId, token, tokenType, apiServerUrl, loginOnly, this)
    }

    /**
     * Logs the failure under the sign-in method mapped from serviceId, then shows it the same way
     * as a server-side login failure.
     */
    override fun onFailure(serviceId: String, displayAs: String?, errorType: String?) {
        AuthResult.logSignInFailure(errorType, AuthResult.signInMethodForService(serviceId), loginOnly)
        onLoginFailure(displayAs, null)
    }

    /**
     * Logs the event as a user_cancelled sign-in failure for the given method.
     */
    override fun onLoginComplete(method: AuthResult.StatusCode?) {
        AuthResult.logSignInFailure(UsageEvent.EventDataType.user_cancelled.name, method, loginOnly)
    }

    /**
     * The error dialog uses the sign-in style. A credential is passed back to loginHelper only
     * when it is flagged as a saved credential.
     */
    override fun onLoginFailure(displayAs: String?, smartLockCredential: AuthResult.CredentialData?) {
        dismissProgressDialog()
        showError(true, displayAs)
        if (smartLockCredential != null) {
            if (smartLockCredential.isSmartLockCredential) {
                loginHelper.onCredentialRetrieved(smartLockCredential)
            }
        }
    }

    /**
     * Used by the provider, link and saved-credential paths. Setting loginCompleted first keeps
     * onDestroy from tracking a failed exit.
     */
    override fun onLoginSuccess(signInMethod: AuthResult.StatusCode, isExistingUser: Boolean, smartLockCredential: AuthResult.CredentialData?) {
        state.loginCompleted = true

        FirstLaunchHelper2.trackExit(inFirstLaunch,
                state.page.usageName,
                navFrom, signInMethod, isExistingUser, smartLockCredential, 1)
        SignUpReporter.report(isExistingUser)
        dismissProgressDialog()

        if (isExistingUser) {
            // Existing accounts skip the details page.
            finishWithResult(true)
        } else {
            // New accounts get the account's name as a starting full name. The pending flag stays
            // set until submitDetails completes.
            fullNameEditText.setText(FlipboardManager.instance.user.getAccount("flipboard")?.name)
            val preferences = FlipboardManager.instance.sharedPreferences
            val editor = preferences.edit()
            editor.putBoolean("pref_pending_account_details", true)
            editor.apply()
            startDetailsInput()
        }
    }

    /**
     * Resets to the first email step before asking for saved credentials, so a credential or hint
     * fills a clean page.
     */
    private fun startEmailLogin() {
        initialInputState = if (loginOnly) LoginInputStep.INPUT_EMAIL_LOGIN_ONLY else LoginInputStep.INPUT_EMAIL
        state.inputState = initialInputState
        applyInputState(state.inputState)
        FirstLaunchHelper2.trackSignInTap(inFirstLaunch, navFrom, AuthResult.StatusCode.flipboard)

        // A full credential logs in directly. A hint only prefills the fields, through
        // fillFromCredential.
        val credentialListener = object : CredentialManager.CredentialListener {
            override fun onCredentialRetrieved(userCredential: AuthResult.CredentialData) {
                setLoginInProgress(true)
                AuthResult.loginWithCredential(userCredential, true, this@AccountLoginActivity)
            }

            override fun onCancelled(signInMethod: AuthResult.StatusCode) {
                AuthResult.logSignInFailure(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, true)
            }

            override fun onHintRetrieved(credential: AuthResult.CredentialData?) {
                fillFromCredential(credential)
            }
        }
        // On Nook, or when requestCredentials returns false, the email page is opened empty
        // instead of waiting for a callback.
        if (FlipboardManager.isNook || !loginHelper.requestCredentials(true, 128, 130, credentialListener)) {
            fillFromCredential(null)
        }
    }

    /**
     * Starts the content one full height below its place and slides it up over 300 ms.
     */
    private fun animateContentIn() {
        contentLayout.translationY = contentLayout.height.toFloat()
        this.contentLayout.animate()
            .translationY(0f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
    }

    /**
     * Forwards every result to loginHelper, which the provider and credential requests started
     * here need in order to complete.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back steps through the screen: from the check-email page to the first email step, from a
     * password step to the first email step, and from the first email step to the buttons page
     * with reversed slides. Only the other pages leave the activity.
     */
    override fun onBackPressed() {
        val page = state.page
        if (page == LoginStep.LOGIN_LINK_CHECK_EMAIL) {
            showPage(LoginStep.EMAIL_INPUT)
            applyInputState(initialInputState)
            usernameOrEmailEditText.requestFocus()
            usernameOrEmailEditText.selectAll()
        } else if (page == LoginStep.EMAIL_INPUT) {
            if (state.inputState != initialInputState) {
                applyInputState(initialInputState)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                viewFlipper.setInAnimation(this, R.anim.slide_in_left)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_right)
                showPage(LoginStep.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * finish only starts a 300 ms slide down; the activity really finishes in the animation's end
     * callback. Code after a finish call therefore still runs.
     */
    override fun finish() {
        contentLayout.animate()
                .translationY(contentLayout.getHeight().toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        this@AccountLoginActivity.callSuperFinish()
                    }
                })
    }

    /**
     * Gives the animation listener a way to reach FlipboardActivity.finish rather than this
     * override, which would start the slide again.
     */
    private fun callSuperFinish() {
        super.finish()
    }

    /**
     * finish only starts the exit animation, so the account setup and launch below still run
     * afterwards. The result carries logged_into_existing_account, and an event tells listeners
     * which kind of login happened.
     */
    internal fun finishWithResult(loggedIntoExistingAccount: Boolean) {
        hideSoftKeyboard(findContentView())
        setResult(RESULT_OK, Intent().putExtra("logged_into_existing_account", loggedIntoExistingAccount))
        val event = if (loggedIntoExistingAccount) ExistingAccountLoginEvent() else AccountCreatedEvent()
        LoginEvents.eventBus.post(event)
        finish()
        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            AuthResult.startAccountSetup(loggedIntoExistingAccount, navFrom)
        }
        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            val launchIntent = LaunchActivity.intentFor(this, "firstlaunch")
            // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task and removes the
            // existing activities.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(launchIntent)
        }
    }

    /** Utility method for progress indicator text */
    private fun setLoginInProgress(isLogin: Boolean) {
        // true selects the sign-in text and false the create-account text; every call in this
        // class passes true. The dialog cannot be cancelled, so it stays until
        // dismissProgressDialog.
        createProgressDialogBuilder().setMessageRes(if (isLogin) R.string.sign_in_loading else R.string.create_account_loading)
                .setCancelable(false).show()
    }

    /**
     * Picks the field in this order: empty full name, empty username, then the bio in the
     * enthusiast flow, or else the username.
     */
    private fun focusFirstEmptyField() {
        val focusField: EditText = if (fullNameEditText.text.isNullOrBlank()) {
            fullNameEditText
        } else if (usernameEditText.text.isNullOrBlank()) {
            usernameEditText
        } else if (Override768Experiment.shouldUseEnthusiastFlow) {
            userBioEditText
        } else {
            usernameEditText
        }
        // Clearing first makes requestFocus a real focus change, even when the field already has
        // focus.
        focusField.clearFocus()
        focusField.requestFocus()
    }

    /**
     * Every page change goes through here so that state.page, which back handling and tracking
     * read, matches the flipper.
     */
    private fun showPage(page: LoginStep) {
        state.page = page
        viewFlipper.displayedChild = page.index
    }

    /**
     * Slides in from the right, shows the details page, tracks an enter event for it, then focuses
     * the first empty field.
     */
    internal fun startDetailsInput() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_right)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_left)
        val page = LoginStep.DETAILS_INPUT
        showPage(page)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, page.usageName)
                .submit()
        focusFirstEmptyField()
    }

    /**
     * Applies a step to the email page. The step is stored first, because the setText below fires
     * watchers that read state.inputState.
     */
    private fun applyInputState(inputState: LoginInputStep) {
        state.inputState = inputState
        emailHeaderTextView.setText(inputState.headerTextResId)
        emailSubheaderTextView.setText(inputState.subheaderTextResId)
        emailNextButton.setText(inputState.buttonTextResId)
        // Clearing the text fires the password watcher, which sets requiredFieldMessage for the
        // blank field; the next line must run afterwards to remove that error.
        passwordEditText.setText(null)
        passwordInputLayout.error = null
        when (inputState) {
            // Listed first, so the first step always hides the password and login-link button,
            // whichever value initialInputState holds.
            initialInputState -> {
                passwordInputLayout.visibility = View.GONE
                emailButtonLoginLink.visibility = View.GONE
            }
            LoginInputStep.INPUT_PASSWORD_LOGIN -> {
                passwordInputLayout.visibility = View.VISIBLE
                // The help link below follows the same step test, so both appear only on the login
                // password step.
                emailButtonLoginLink.visibility = if (LoginLinkExperiment.shouldShowLoginLink()) View.VISIBLE else View.GONE
                passwordEditText.requestFocus()
            }
            else -> {
                // Any other step, such as INPUT_PASSWORD_SIGNUP, shows the password without the
                // login-link button.
                passwordInputLayout.visibility = View.VISIBLE
                emailButtonLoginLink.visibility = View.GONE
                passwordEditText.requestFocus()
            }
        }
        helpLinkTextView.visibility = if (inputState == LoginInputStep.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    /** Utility method to show a dialog with error info */
    private fun showError(signingIn: Boolean, message: String?) {
        val errorStringToUse = if (message.isNullOrBlank()) getString(R.string.please_try_again_later) else message
        if (signingIn) {
            val builder = MaterialAlertDialogBuilder(this)
            val title = getString(R.string.generic_login_err_title)
            builder.setTitle(title)
            builder.setPositiveButton(R.string.sm_request_close, null)
            builder.setNegativeButton(R.string.alert_help_button) { _, _ ->
                ActivityNavigator.openUrl(this@AccountLoginActivity, null, FlipboardManager.instance.getAuthenticatedUrl(AppConfig.getConfig().accountHelpURLString), navFrom)
            }
            builder.setMessage(errorStringToUse)
            // Posted to the content view, so the dialog is built after the current UI work
            // finishes.
            findContentView().post { createAndShowDialog(builder) }
        } else {
            DialogHelper.showErrorDialog(this, getString(R.string.error_network), errorStringToUse, false)
        }
    }

    /**
     * Opens the account help URL after passing it through getAuthenticatedUrl.
     */
    private fun openAccountHelp() {
        ActivityNavigator.openUrl(this, null, FlipboardManager.instance.getAuthenticatedUrl(AppConfig.getConfig().accountHelpURLString), navFrom)
    }

    /**
     * Fills the email input fields from the given credential, or clears them when there is none.
     */
    private fun fillFromCredential(smartLockCredential: AuthResult.CredentialData?) {
        if (smartLockCredential != null) {
            state.pendingSignInToken = smartLockCredential.signInToken
            // If the email differs from state.emailInput, its watcher resets the step to the first
            // one.
            usernameOrEmailEditText.setText(smartLockCredential.email)
            passwordEditText.setText(smartLockCredential.password)
            fullNameEditText.setText(smartLockCredential.displayName)
        } else {
            state.pendingSignInToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }
        // The null or filled setText calls above can leave required-field errors from the
        // watchers, so every error is cleared afterwards.
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null
        // Switches to the email page, with an enter event, only when another page is showing.
        if (state.page != LoginStep.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_right)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_left)
            showPage(LoginStep.EMAIL_INPUT)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchHelper2.resolveUserMethod())
                    .submit()
        }
        // A blank email waits for typing. A filled one is checked at once, so a credential flows
        // straight into submitEmail.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            submitEmail()
        }
    }

    /**
     * Attached by setupEmailFields as the email sign-in click in login-only mode.
     */
    private fun onEmailSignInClicked(view: View) {
        startEmailLogin()
    }

    /**
     * Each provider click passes the same flags to SignInController. Results come back through
     * onSuccess or onFailure.
     */
    private fun onGoogleClicked(view: View) {
        loginHelper.signIn(AuthResult.StatusCode.google, inFirstLaunch, loginOnly, navFrom)
    }

    private fun onFacebookClicked(view: View) {
        loginHelper.signIn(AuthResult.StatusCode.facebook, inFirstLaunch, loginOnly, navFrom)
    }

    private fun onTwitterClicked(view: View) {
        loginHelper.signIn(AuthResult.StatusCode.twitter, inFirstLaunch, loginOnly, navFrom)
    }

    private fun onSamsungClicked(view: View) {
        loginHelper.signIn(AuthResult.StatusCode.samsung, inFirstLaunch, loginOnly, navFrom)
    }

    /**
     * Accepts IME_ACTION_NEXT or an Enter key event; returning true consumes the action.
     */
    private fun onEmailEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val isCorrectAction = actionId == EditorInfo.IME_ACTION_NEXT || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
        if (isCorrectAction) {
            onNextClicked()
        }
        return isCorrectAction
    }

    /**
     * Accepts IME_ACTION_DONE or Enter. A password that still shows a local error is not
     * submitted.
     */
    private fun onPasswordEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only trigger if the password will pass local validation
        val isCorrectAction = (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) && passwordInputLayout.error == null
        if (isCorrectAction) {
            submitSignIn()
        }
        return isCorrectAction
    }

    /**
     * The first step checks the email; any later step submits the password.
     */
    private fun onNextClicked() {
        if (state.inputState == initialInputState) {
            submitEmail()
        } else {
            submitSignIn()
        }
    }

    /**
     * When checkNetworkAndWarn returns true, only a no_network failure is logged and nothing is
     * sent.
     */
    private fun submitEmail() {
        if (FirstLaunchHelper2.checkNetworkAndWarn(this)) {
            AuthResult.logSignInFailure(UsageEvent.EventDataType.no_network.name, AuthResult.StatusCode.flipboard, loginOnly)
            return
        }

        // The spinner is cleared in doFinally, so it ends on success, error or a dropped answer.
        emailNextButton.showLoading(null)
        val emailOrUsername: String = usernameOrEmailEditText.text.toString()
        // Text that matches the email pattern is checked as an email; any other text is checked as
        // a username.
        if (emailValidator.isValid(emailOrUsername)) {
            // The filter drops the answer when the field no longer holds the text that was sent,
            // so a late reply cannot change the step for newer input.
            FlipboardManager.instance.flapClient.api.checkEmail(emailOrUsername)
                    .subscribeOnIo()
                    .filter { usernameOrEmailEditText.text.toString() == emailOrUsername }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (!loginOnly && response.valid) {
                            // In login-only mode a valid answer never leads to the signup step; it
                            // falls through to the error code check.
                            applyInputState(LoginInputStep.INPUT_PASSWORD_SIGNUP)
                        } else if (response.errorcode == 3109) {
                            applyInputState(LoginInputStep.INPUT_PASSWORD_LOGIN)
                        } else {
                            usernameOrEmailInputLayout.error = invalidEmailMessage
                        }
                    }
                    .doFinally { emailNextButton.showContent() }
                    .subscribe(ObserverAdapter())
        } else {
            FlipboardManager.instance.flapClient.api.checkUsername(emailOrUsername)
                    .subscribeOnIo()
                    .filter { usernameOrEmailEditText.text.toString() == emailOrUsername }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.available) {
                            usernameOrEmailInputLayout.error = invalidEmailMessage
                        } else {
                            applyInputState(LoginInputStep.INPUT_PASSWORD_LOGIN)
                        }
                    }
                    .doFinally { emailNextButton.showContent() }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * The step decides both the server call and the wording: the login password step signs in, and
     * every other step creates an account.
     */
    private fun submitSignIn() {
        val useSignInButton = state.inputState == LoginInputStep.INPUT_PASSWORD_LOGIN

        // Show an error toast if network is down instead of sending an error request to the server
        if (FirstLaunchHelper2.checkNetworkAndWarn(this)) {
            AuthResult.logSignInFailure(UsageEvent.EventDataType.no_network.name, AuthResult.StatusCode.flipboard, useSignInButton)
            return
        }
        // Stops without a request when emailNextButton is not clickable.
        if (!emailNextButton.isClickable) {
            return
        }
        val progressText = if (useSignInButton) {
            signInProgressText
        } else {
            signUpProgressText
        }
        emailNextButton.showLoading(progressText)
        // The email or username is trimmed; the password is sent exactly as typed.
        val usernameOrEmail = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        val listener: AuthResult.LoginListener = object : AuthResult.LoginListener {
            // Tracks an exit from the email page with a method of existing_user or new_user, then
            // saves the credential and runs SaveAccountAction in the callback.
            override fun onLoginSuccess(signInMethod: AuthResult.StatusCode, isExistingUser: Boolean, smartLockCredential: AuthResult.CredentialData?) {
                state.loginCompleted = true
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                FirstLaunchHelper2.trackExit(inFirstLaunch,
                        state.page.usageName,
                        navFrom, signInMethod, isExistingUser, smartLockCredential, 1)
                // Signup reporting happens only on the account creation path.
                if (!useSignInButton) {
                    SignUpReporter.report(isExistingUser)
                }
                loginHelper.saveCredential(smartLockCredential, 129) {
                    SaveAccountAction(isExistingUser, this@AccountLoginActivity).invoke()
                }
            }

            // Restores the button. Errors from signing in get the sign-in dialog; errors from
            // account creation get the network dialog.
            override fun onLoginFailure(errorDesc: String?, smartLockCredential: AuthResult.CredentialData?) {
                emailNextButton.showContent()
                showError(useSignInButton, errorDesc)
            }
        }
        if (useSignInButton) {
            // pendingSignInToken comes from a saved credential or hint, and is null when none was
            // used.
            AuthResult.signIn(usernameOrEmail, password, state.pendingSignInToken, true, listener)
        } else {
            AuthResult.createAccount(usernameOrEmail, password, null, state.pendingSignInToken, listener)
        }
    }

    /**
     * Validates only when focus leaves the full name field.
     */
    private fun onFullNameFocusChanged(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            fullNameEditText.validate(fullNameTextLayout)
        }
    }

    /**
     * The full name is trimmed, while username and bio are sent as typed.
     */
    private fun submitDetails() {
        val fullName = fullNameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.getSelectedAvatarUrl()
        val username = usernameEditText.text.toString()
        val bio = userBioEditText.text.toString()
        FlipboardManager.instance.updateAccountInfo(fullName, avatarUrl, bio, username)
                .observeOnMain()
                .bindTo(findContentView())
                .subscribe(object : ObserverAdapter<UserInfo>() {
                    // An error still finishes the screen as a new account, but
                    // pref_pending_account_details stays true.
                    override fun onError(e: Throwable) {
                        finishWithResult(false)
                    }

                    // Only a successful update clears the pending flag, after tracking the details
                    // page exit with success 1.
                    override fun onComplete() {
                        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                                .set(UsageEvent.CommonEventData.type, LoginStep.DETAILS_INPUT.usageName)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()
                        val editor = FlipboardManager.instance.sharedPreferences.edit()
                        editor.putBoolean("pref_pending_account_details", false)
                        editor.apply()
                        finishWithResult(false)
                    }
                })
    }

    /**
     * Making the link button unclickable while the request runs stops repeated sends; both buttons
     * are restored in the callback.
     */
    private fun sendLoginLink() {
        emailButtonLoginLink.isClickable = false
        emailNextButton.showLoading(signInProgressText)
        hideSoftKeyboard(findContentView())
        val username = usernameOrEmailEditText.text.toString().trim()
        // A null error means the link was sent, and the check-email page is shown. Any error text
        // goes to the sign-in error dialog.
        AuthResult.sendLoginLink(username) { error ->
            emailButtonLoginLink.isClickable = true
            emailNextButton.showContent()
            if (error == null) {
                viewFlipper.setInAnimation(this, R.anim.slide_in_right)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_left)
                showPage(LoginStep.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showError(true, error)
            }
        }
    }

    /**
     * Initializes views and listeners for the email sign up fields on the buttons page
     */
    private fun setupEmailFields() {
        val signupEmailInput = findViewById<EditText>(R.id.signup_email_input)
        val signupEmailInputLayout = findViewById<TextInputLayout>(R.id.signup_email_input_layout)
        val signupPasswordInput = findViewById<EditText>(R.id.signup_password_input)
        val signupPasswordInputLayout = findViewById<TextInputLayout>(R.id.signup_password_input_layout)
        val subHeaderText = buttonsSubheaderTextView.text
        // Hides the subheader when its text is blank, such as the empty string from the enthusiast
        // branch in onCreate.
        buttonsSubheaderTextView.visibility = if (!subHeaderText.isBlank()) View.VISIBLE else View.GONE

        // Login-only mode keeps the email layout's space as INVISIBLE, removes the password
        // layout, and turns emailButton into an email sign-in button.
        if (loginOnly) {
            signupEmailInputLayout.visibility = View.INVISIBLE
            signupPasswordInputLayout.visibility = View.GONE

            // Email sign in
            emailButton.setText(R.string.email_login)
            emailButton.setOnClickListener { view -> onEmailSignInClicked(view) }
        } else {
            // Email sign up
            signupEmailInputLayout.visibility = View.VISIBLE
            signupPasswordInputLayout.visibility = View.VISIBLE
            // Writes to the same state.emailInput as the login email field, so a change in either
            // field resets the step.
            signupEmailInput.addTextChangedListener(
                object : TextWatcherAdapter() {
                    override fun afterTextChanged(s: Editable) {
                        val updatedText = s.toString()
                        if (state.emailInput != updatedText) {
                            state.emailInput = updatedText
                            applyInputState(initialInputState)
                        }
                        signupEmailInputLayout.error = when {
                            updatedText.isBlank() -> requiredFieldMessage
                            !Patterns.EMAIL_ADDRESS.matcher(updatedText).matches() && !UsernameRules.usernamePattern().matcher(updatedText).matches() -> invalidEmailMessage
                            else -> null
                        }
                    }
                })
            // Drives emailNextButton from the sign-up layouts' errors with the same step rule as
            // the login watcher.
            val sharedEmailTextWatcher: TextWatcherAdapter = object : TextWatcherAdapter() {
                override fun afterTextChanged(s: Editable) {
                    val isValid = if (state.inputState == initialInputState) {
                        signupEmailInputLayout.error == null
                    } else {
                        signupEmailInputLayout.error == null && signupPasswordInputLayout.error == null
                    }
                    emailNextButton.isEnabled = isValid
                    emailNextButton.setTextColor(if (isValid) enabledColor else disabledColor)
                }
            }
            signupEmailInput.addTextChangedListener(sharedEmailTextWatcher)
            signupPasswordInput.addTextChangedListener(object : TextWatcherAdapter() {
                override fun afterTextChanged(s: Editable) {
                    val updatedText = s.toString()
                    signupPasswordInputLayout.error =
                        when {
                            updatedText.isBlank() -> requiredFieldMessage
                            state.inputState.enforcePasswordCharacterLimit && updatedText.length < AppConfig.getConfig().passwordMinLength -> passwordLengthMessage
                            else -> null
                        }
                }
            })
            signupPasswordInput.addTextChangedListener(sharedEmailTextWatcher)
            // Focusing an empty sign-up email starts the saved-credential prompt through
            // startEmailSignIn.
            signupEmailInput.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                onSignupEmailFocusChanged(signupEmailInput, this@AccountLoginActivity,
                        v, hasFocus)
            }
            emailButton.setText(R.string.signup_button_signup)
            // The signup handler receives this activity and both sign-up fields.
            emailButton.setOnClickListener { view -> onSignupButtonClicked(this@AccountLoginActivity, signupEmailInput, signupPasswordInput, view) }
        }
    }

    /**
     * Does nothing on focus loss, or when the field already has text.
     */
    private fun onSignupEmailFocusChanged(emailEditText: EditText, activity: AccountLoginActivity, v: View, hasFocus: Boolean) {
        if (hasFocus) {
            val emailText = emailEditText.text
            if (emailText.isBlank()) {
                activity.startEmailSignIn()
            }
        }
    }

    /**
     * Always submits with the activity's emailButton as the button that shows progress.
     */
    private fun onSignupButtonClicked(activity: AccountLoginActivity, emailEditText: EditText, passwordEditText: EditText, view: View) {
        activity.submitSignup(emailEditText, passwordEditText, activity.emailButton)
    }

    /**
     * Prepares email input and prompts the user with smartlock for saved credentials
     */
    private fun startEmailSignIn() {
        initialInputState = if (loginOnly) LoginInputStep.INPUT_EMAIL_LOGIN_ONLY else LoginInputStep.INPUT_EMAIL
        state.inputState = initialInputState
        applyInputState(state.inputState)
        FirstLaunchHelper2.trackSignInTap(inFirstLaunch, navFrom, AuthResult.StatusCode.flipboard)
        val credentialListener = object : CredentialManager.CredentialListener {
            override fun onHintRetrieved(credential: AuthResult.CredentialData?) {
                fillSignupFromCredential(credential)
            }

            override fun onCancelled(signInMethod: AuthResult.StatusCode) {
                AuthResult.logSignInFailure(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, true)
            }

            override fun onCredentialRetrieved(userCredential: AuthResult.CredentialData) {
                setLoginInProgress(true)
                AuthResult.loginWithCredential(userCredential, true, this@AccountLoginActivity)
            }
        }
        loginHelper.requestCredentials(true, 128, 130, credentialListener)
    }

    /**
     * Fills the sign up fields from a credential and checks the email if one is present.
     */
    private fun fillSignupFromCredential(credential: AuthResult.CredentialData?) {
        val signupEmailTextLayout = findViewById<TextInputLayout>(R.id.signup_email_input_layout)
        val signupEmailInput = findViewById<EditText>(R.id.signup_email_input)
        val signupPasswordInput = findViewById<EditText>(R.id.signup_password_input)
        if (credential != null) {
            state.pendingSignInToken = credential.signInToken
            signupEmailInput.setText(credential.email)
            signupPasswordInput.setText(credential.password)
            fullNameEditText.setText(credential.displayName)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchHelper2.resolveUserMethod())
                    .submit()
        }
        signupEmailInput.error = null
        signupPasswordInput.error = null
        fullNameEditText.error = null
        // The email is checked only when the field holds text.
        if (signupEmailInput.text.isNotEmpty()) {
            checkSignupEmail(signupEmailInput, signupEmailTextLayout, signupPasswordInput, emailButton)
        }
    }

    /**
     * Checks the sign-up email with the same network guard and stale-answer filter as submitEmail,
     * but without changing the step.
     */
    private fun checkSignupEmail(emailEditText: EditText, emailInputLayout: TextInputLayout, passwordEditText: EditText, signupButton: IconButton) {
        if (FirstLaunchHelper2.checkNetworkAndWarn(this)) {
            AuthResult.logSignInFailure(UsageEvent.EventDataType.no_network.name, AuthResult.StatusCode.flipboard, loginOnly)
            return
        }
        signupButton.showLoading(null)
        val input = emailEditText.text.toString()
        // Unlike submitEmail, text that isn't an email is not checked as a username.
        if (emailValidator.isValid(input)) {
            FlipboardManager.instance.flapClient.api.checkEmail(input)
                    .subscribeOnIo()
                    .filter { emailEditText.text.toString() == input }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (!loginOnly && response.valid) {
                            // Both accepted answers only move focus to the password field.
                            passwordEditText.requestFocus()
                        } else if (response.errorcode == 3109) {
                            passwordEditText.requestFocus()
                        } else {
                            emailInputLayout.error = invalidEmailMessage
                        }
                    }
                    .doFinally { signupButton.showContent() }
                    .subscribe(ObserverAdapter())
        } else {
            // The spinner started above is cleared here, because no request is made.
            signupButton.showContent()
        }
    }

    /**
     * Creates an account from the sign up email and password fields
     */
    private fun submitSignup(emailEditText: EditText, passwordEditText: EditText, emailSignupButton: IconButton) {
        // Show an error toast if network is down instead of sending an error request to the server
        if (FirstLaunchHelper2.checkNetworkAndWarn(this)) {
            AuthResult.logSignInFailure(UsageEvent.EventDataType.no_network.name, AuthResult.StatusCode.flipboard, false)
            return
        }
        // Stops without a request when the sign-up button is not clickable.
        if (!emailSignupButton.isClickable) {
            return
        }

        emailSignupButton.showLoading(signUpProgressText)
        val emailText: String = emailEditText.text.toString().trim()
        val passwordText = passwordEditText.text.toString()

        val listener: AuthResult.LoginListener = object : AuthResult.LoginListener {
            override fun onLoginSuccess(signInMethod: AuthResult.StatusCode, isExistingUser: Boolean, smartLockCredential: AuthResult.CredentialData?) {
                state.loginCompleted = true
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                FirstLaunchHelper2.trackExit(inFirstLaunch,
                        state.page.usageName,
                        navFrom, signInMethod, isExistingUser, smartLockCredential, 1)
                SignUpReporter.report(isExistingUser)
                loginHelper.saveCredential(smartLockCredential, 129) {
                    PendingAccountAction(isExistingUser, this@AccountLoginActivity, emailSignupButton).invoke()
                }
            }

            override fun onLoginFailure(errorDesc: String?, smartLockCredential: AuthResult.CredentialData?) {
                emailSignupButton.showContent()
                showError(false, errorDesc)
            }
        }

        // Sends the trimmed email, the password as typed, null for the third value and the pending
        // token.
        AuthResult.createAccount(emailText, passwordText, null, state.pendingSignInToken, listener)
    }

    companion object {
        /**
         * Creates a standard configured intent for launching.
         */
        fun createIntent(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String?,
            initializedFromBriefing: Boolean = false,
            setupAccountAfterLogin: Boolean = false
        ): Intent {
            // The skip button extra is not set here, so callers of this method get no skip button.
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_is_login_only", isLoginOnly)
            intent.putExtra("in_first_launch", inFirstLaunch)
            intent.putExtra("extra_initialized_from_briefing", initializedFromBriefing)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_setup_account_after_login", setupAccountAfterLogin)
            return intent
        }

        /**
         * Sets extra_setup_account_after_login to true whatever createIntent wrote, and asks for
         * the main activity after login.
         */
        @JvmStatic
        fun startFromBriefing(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: TopicPage) {
            val intent = createIntent(context, isLoginOnly, inFirstLaunch, navFrom)
            intent.putExtra("extra_setup_account_after_login", true)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            // The action's position becomes briefing_action_type; only 1 and 2 change the headers
            // in onCreate.
            intent.putExtra("briefing_action_type", action.position)
            intent.putExtra("briefing_topic_name", action.initialTitle)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        /**
         * Sets no login-only or first-launch flag, so those read as false. The email and token are
         * checked in onCreate, and a missing value leads to the invalid-link toast.
         */
        @JvmStatic
        fun startFromLoginLink(context: Context, email: String?, token: String?) {
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_launch_main_activity_after_login", true)
            intent.putExtra("extra_nav_from", "login_link")
            intent.putExtra("login_link_email", email)
            intent.putExtra("login_link_token", token)
            context.startActivity(intent)
        }

        /**
         * Starts the screen for a result and maps it into a LoginResult: the code, whether it was
         * RESULT_OK, whether it was RESULT_OK with a logged-in user, and the existing-account
         * extra.
         */
        @JvmStatic
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            action: TopicPage? = null,
            loginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            initializedFromBriefing: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterLogin: Boolean = true,
            requestCode: Int = 2421,
            onResult: (LoginResult) -> Unit
        ) {
            val intent = createIntent(activity, loginOnly, inFirstLaunch, navFrom, initializedFromBriefing, setupAccountAfterLogin)
            if (action != null) {
                intent.putExtra("briefing_action_type", action.position)
                intent.putExtra("briefing_topic_name", action.initialTitle)
            }
            intent.putExtra("extra_show_skip_button", showSkipButton)
            // A skip gives RESULT_OK and no data, so the last field is false and the third depends
            // only on whether a user is logged in.
            activity.startActivityWithResultListener(intent, requestCode) { _, resultCode, data ->
                onResult(LoginResult(resultCode, resultCode == Activity.RESULT_OK,
                        resultCode == Activity.RESULT_OK && FlipboardManager.instance.user.isLoggedIn,
                        data != null && data.getBooleanExtra("logged_into_existing_account", false)))
            }
            // A zero transition lets the screen's own slide-in animation be the only movement.
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * Holds the values the screen needs across onCreate calls on the same LoginState: page, step,
     * pending token, last email text and whether login finished.
     */
    class LoginState : ActivityStateViewModel() {
        /**
         * Set on every successful login; onDestroy tracks an exit only while it is false.
         */
        var loginCompleted = false
        /**
         * Set from a saved credential or hint and sent with sign-in or account creation.
         */
        var pendingSignInToken: String? = null
        /**
         * Lets initialize run its block only once.
         */
        private var initialized = false
        var page: LoginStep = LoginStep.BUTTONS
        var inputState: LoginInputStep = LoginInputStep.INPUT_EMAIL
        /**
         * Last email text seen by the watchers; starts empty.
         */
        var emailInput: String = ""

        /**
         * Later calls are ignored, so values restored from an earlier run are not overwritten by
         * onCreate's defaults.
         */
        fun initialize(initialization: LoginState.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }
    }
}
