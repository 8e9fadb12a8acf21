package app.ads

import app.ads.AuthResult.CredentialData
import app.ads.AuthResult.StatusCode
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.toolbox.usage.UsageEvent.MethodEventData.anonymous_user
import flipboard.toolbox.usage.UsageEvent.MethodEventData.existing_user
import flipboard.toolbox.usage.UsageEvent.MethodEventData.new_user
import flipboard.toolbox.usage.UsageEvent.MethodEventData.unknown
import onboarding.OnboardingManager
import app.res.AppStrings
import java.util.concurrent.TimeUnit

/**
 * First-launch helpers: startup dialogs, compatibility warning, topic picker defaults and usage events.
 */
object FirstLaunchHelper2 {

    /**
     * Track if our dialog is being displayed (prevent other dialogs)
     */
    private var dialogShown = false

    /**
     * Rate limit for warnings: each kind may show at most once per 7 days, and any warning at most
     * once per day across kinds. Returns true only when both windows have passed, and records both
     * timestamps as it returns, so calling it counts as showing the warning.
     */
    private fun canWarn(kind: String): Boolean {
        val now = System.currentTimeMillis()
        var last = FlipboardManager.instance.sharedPreferences.getLong("warned_$kind", 0)
        // A stored 0 means never warned, so the window check is skipped; with last = 1000 and 7
        // days, warning again is allowed from 1000 + 604800000 ms.
        if (last > 0 && now < last + TimeUnit.DAYS.toMillis(7)) {
            return false
        }
        last = FlipboardManager.instance.sharedPreferences.getLong("warned_last", 0)
        if (last > 0 && now < last + TimeUnit.DAYS.toMillis(1)) {
            return false
        }
        // Both keys are written before the dialog is shown, so a dialog that fails to appear still
        // uses up the window.
        val editor = FlipboardManager.instance.sharedPreferences.edit()
        editor.putLong("warned_last", now)
        editor.putLong("warned_$kind", now)
        editor.apply()
        return true
    }

    /**
     * Posts the compatibility warning after the delay. dialogShown is set before scheduling so a
     * second call in the meantime is dropped.
     */
    private fun scheduleWarning(activity: FlipboardActivity, delayMilliseconds: Long) {
        //Only show one dialog at a time
        if(dialogShown) {
            return
        }

        dialogShown = true

        FlipboardManager.instance.postDelayed(delayMilliseconds) {
            // A paused activity cannot show the fragment, so the flag is released here to let a
            // later call schedule again.
            if (!activity.isResumed) {
                dialogShown = false
                return@postDelayed
            }

            // dialogShown stays true after this branch, whether or not a dialog was shown, so
            // later calls in this process return early.
            if (!FlipboardManager.instance.isCompatible && canWarn("compat")) {
                val dialog = ListDialogFragment()
                dialog.setPositiveButton(AppStrings.ok_button)
                dialog.setMessage(AppStrings.incompatible_message)
                dialog.show(activity.supportFragmentManager, "incompatible")
            }
        }
    }

    /**
     * Shows the startup dialog requested by the intent or the preferences, otherwise schedules the compatibility warning.
     */
    @JvmStatic
    fun showStartupDialogs(flipboardActivity: FlipboardActivity) {
        val intent = flipboardActivity.intent
        // The extra is removed before showing so that a recreated activity with the same intent
        // does not show the dialog twice.
        if (intent.getBooleanExtra(EXTRA_SHOW_INVITE_DIALOG, false)) {
            // Show the account required dialog immediately
            intent.removeExtra(EXTRA_SHOW_INVITE_DIALOG)

            val dialog = ListDialogFragment()
            dialog.setTitle(AppStrings.account_required_title)
            dialog.setMessage(AppStrings.account_required_message)
            dialog.setPositiveButton(AppStrings.ok_button)
            dialog.setCancelable(false)
            // The compatibility warning is only scheduled after the user dismisses this
            // non-cancelable dialog, keeping the two from overlapping.
            dialog.setPositiveButtonClickListener {
                scheduleWarning(flipboardActivity, 300L)
            }
            dialog.show(flipboardActivity.supportFragmentManager, "account_required")
        }
        else if (FlipboardManager.instance.sharedPreferences.getBoolean("show_firstlaunch_smartlink_message", false)) {

            //Remove the notice needed flag from shared prefs
            var editor = FlipboardManager.instance.sharedPreferences.edit()
            // The flag is cleared before showing, so the message appears at most once even if the
            // dialog is never confirmed.
            editor.remove("show_firstlaunch_smartlink_message")
            editor.apply()

            val dialog = ListDialogFragment()
            dialog.setTitle(AppStrings.smartlink_title)
            dialog.setMessage(AppStrings.smartlink_message)
            dialog.setPositiveButton(AppStrings.ok_button)
            dialog.setCancelable(false)
            dialog.setPositiveButtonClickListener({ _ ->
                scheduleWarning(flipboardActivity, 300L)
            })

            dialog.show(flipboardActivity.supportFragmentManager, "smartlink_message")
        } else {
            // With no startup dialog, the warning waits longer, 1500 ms against 300 ms after a
            // dialog is confirmed.
            scheduleWarning(flipboardActivity, 1500L)
        }
    }

    fun loadTopicPickerSections() {
        // right now the topic picker config is from the first launch config
        val firstLaunchConfig = OnboardingManager.configFirstLaunch
        // A missing config or section list leaves everything unchanged.
        val TopicPickerDefaultSections = firstLaunchConfig?.TopicPickerDefaultSections ?: return
        val feedActivityReceiver = FlipboardManager.instance.user

        // Only the last section persists the table of contents, so that step happens once after
        // the whole batch.
        TopicPickerDefaultSections.forEachIndexed { index, section: FirstRunSection ->
            feedActivityReceiver.followSection(Section(section.remoteid, null, section.title, "flipboard", null, false), true,
                    index == TopicPickerDefaultSections.size - 1)
        }
    }


    /* Shows the no-network dialog and returns true when there is no connection,
   otherwise returns false. */
    fun checkNetworkAndWarn(flipboardActivity: FlipboardActivity): Boolean {
        if (FlipboardManager.instance.networkManager.isConnected()) {
            return false
        }

        val dialog = ListDialogFragment()
        dialog.setTitle(AppStrings.no_network_title)
        dialog.setMessage(AppStrings.no_network_message)
        dialog.setPositiveButton(AppStrings.ok_button)
        dialog.show(flipboardActivity.supportFragmentManager, "no_network")
        return true
    }

    /**
     * Create a firstlaunch event for the given action.
     * Uses the appropriate values depending on the launch source.
     */
    fun createFirstLaunchEvent(action: EventAction): UsageEvent {
        val launchSource = AppLaunchState.getState()
        val autoCatFirstlaunch = UsageEvent.create(action, EventCategory.firstlaunch)
        autoCatFirstlaunch.set(CommonEventData.type, EventDataType.category_selector)
        // Launch source 2 is always reported as a new user; other codes fall back to the account
        // state.
        val method = if (launchSource == 2) MethodEventData.new_user else this.resolveUserMethod()
        autoCatFirstlaunch.set(CommonEventData.method, method)
        // Launch source 3 reports the carousel as the origin; every other code reports
        // "firstlaunch".
        val navFrom = if (launchSource == 3) "home_carousel" else "firstlaunch"
        autoCatFirstlaunch.set(CommonEventData.nav_from, navFrom)
        return autoCatFirstlaunch
    }

    /**
     * With an account, the result is anonymous_user or existing_user from the anonymous flag; with
     * no account it is unknown.
     */
    fun resolveUserMethod(): MethodEventData {
        val activityReceiver = FlipboardManager.instance
        var userMethod: MethodEventData
        if (activityReceiver.hasAccount) {
            // If the user has an account and it is anonymous, we can assume the user chose to access Flipboard anonymously
            userMethod = if (!activityReceiver.isLoggedIn) anonymous_user else existing_user
        } else {
            // This case is when the user has no account set up on his/her device
            userMethod = unknown
        }
        return userMethod
    }


    //Enter Event Helpers

    /**
     * Track the firstlaunch.enter event
     */
    fun trackEnter(isContinueFlow: Boolean, page: String, navFrom: String) {
        val event = UsageEvent.create(EventAction.enter, EventCategory.firstlaunch)
        // Continue flows always report "continue" and method unknown, ignoring navFrom.
        event.set(CommonEventData.nav_from, if (isContinueFlow) "continue" else navFrom)
        event.set(CommonEventData.method, if (isContinueFlow) unknown else resolveUserMethod())
        event.set(CommonEventData.type, EventDataType.connect)
        event.set(CommonEventData.url, page)
        // Unlike the exit and tap events, this passes true to submit.
        event.submit(true)
    }

    /**
     * Track the firstlaunch.exit event
     */
    fun trackExit(isContinueFlow: Boolean, page: String, navFrom: String, target: StatusCode?, existingAccount: Boolean, credentialData: CredentialData?, result: Int) {

        val autoCatFirstlaunch = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch)
        autoCatFirstlaunch.set(CommonEventData.nav_from, if (isContinueFlow) "continue" else navFrom)

        // Result 0 uses the same method rule as enter; any other result reports existing_user or
        // new_user from existingAccount.
        val method = if (result == 0)
            (if (isContinueFlow) unknown else resolveUserMethod())
        else
            (if (existingAccount) existing_user else new_user)

        autoCatFirstlaunch.set(CommonEventData.method, method)
        autoCatFirstlaunch.set(CommonEventData.target_id, target)
        autoCatFirstlaunch.set(CommonEventData.type, EventDataType.connect)
        autoCatFirstlaunch.set(CommonEventData.success, result)

        // The smartlock fields are added only on result 1 with available credentials; item_type
        // tells a saved credential from a sign-in hint.
        if (result == 1 && credentialData != null && credentialData.isAvailable) {
            autoCatFirstlaunch.set(CommonEventData.partner_id, "smartlock")
            autoCatFirstlaunch.set(CommonEventData.item_type, if (credentialData.isSaved) "saved_credential" else "sign_in_hint")
        }

        autoCatFirstlaunch.set(CommonEventData.url, page)
        //If the result is 1, we add the click source params to the event, also including the account type as the method
        //Only if there is an account attached are these params added
        if (result == 1 && existingAccount) {
            // Stored onboarding values, when present, replace the url set above and are then
            // cleared so they are attached to one exit event only.
            val onboarding_manager = OnboardingManager
            //If the section id is available, add it
            onboarding_manager.getSectionId()?.let {
                autoCatFirstlaunch.set(CommonEventData.section_id, it)
            }
            onboarding_manager.getUrl()?.let {
                autoCatFirstlaunch.set(CommonEventData.url, it)
            }
            onboarding_manager.getReferUrl()?.let {
                autoCatFirstlaunch.set(CommonEventData.refer_url, it)
            }

            // reset the stored values to null
            onboarding_manager.setSectionId(null)
            onboarding_manager.setDeepLinkUrl(null)
            onboarding_manager.setReferUrl(null)
            onboarding_manager.setNavFrom(null)
        }
        autoCatFirstlaunch.submit()

        //Submitted when a new user signs in successfully
        if (!existingAccount && result == 1) {
            // The Adjust event follows the usage event and fires only for result 1 without an
            // existing account.
            val users_signedup_event = AdjustEvent("ADJUST_EVENT_TOKEN")
            Adjust.trackEvent(users_signedup_event)
        }
    }

    fun trackSignInTap(isContinueUser: Boolean, navFrom: String, signInMethod: StatusCode) {
        val autoCatFirstlaunch = UsageEvent.create(EventAction.tap_action, EventCategory.firstlaunch)
        autoCatFirstlaunch.set(CommonEventData.nav_from, if (isContinueUser) "continue" else navFrom)
        autoCatFirstlaunch.set(CommonEventData.method, if (isContinueUser) unknown else resolveUserMethod())
        autoCatFirstlaunch.set(CommonEventData.target_id, signInMethod)
        autoCatFirstlaunch.set(CommonEventData.type, EventDataType.connect)
        autoCatFirstlaunch.submit()
    }

    private const val EXTRA_SHOW_INVITE_DIALOG = "extra_show_invite_dialog"
}
