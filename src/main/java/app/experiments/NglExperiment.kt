/*
 * Decides whether a user starts in NGL and runs the opt-in and welcome prompts for it. A stored
 * toggle in preferences wins over everything. Otherwise, users who have not seen flipping are
 * placed first by an override group, when experiment overrides are enabled, and then by bucketing.
 * In bucketing, experiments 447 and 486 put users straight into NGL, and experiment 725 splits
 * eligible users into two control groups and one NGL group. Accepting the local opt-in dialog sets
 * the toggle, which also refreshes favorites and finishes SectionActivity instances.
 */
package app.experiments

import android.app.Activity
import android.content.DialogInterface
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.gui.ActionDialog
import flipboard.io.FavoritesRepository
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.toolbox.usage.UsageEvent
import app.ads.UserCommsManager
import experiments.ExperimentBuckets
import experiments.ExperimentLogger
import experiments.ExperimentsSwitch
import app.res.AppStrings

object NglExperiment {

    /**
     * The bounds go to ExperimentBuckets.isInBucket with a range of 100, and only NGL has
     * newUsersStartInNgl set. A user matching none of the three groups gets no group from
     * bucketing.
     */
    private enum class NglGroup(
        val lowerBound: Int,
        val upperBound: Int,
        val groupId: Int,
        val newUsersStartInNgl: Boolean
    ) {
        CONTROL_1(1, 6, 1, false),
        CONTROL_2(7, 12, 2, false),
        NGL(13, 18, 3, true)
    }

    /**
     * Keys are override values as stored in pref_key_ngl_experiment_725_override and read by
     * resolveOverrideGroup. "3" selects NGL by its groupId, and "0" means no override.
     */
    val groupLabels: LinkedHashMap<String, String> = linkedMapOf(
        "0" to "(No override)",
        "1" to "Control (new users start with flipping)",
        "3" to "New users start with NGL"
    )

    /**
     * The toggle has three states: null when the key is absent, meaning no stored choice, and
     * otherwise the stored boolean. The getter checks contains first because getBoolean alone
     * cannot tell an absent key from false.
     */
    @JvmStatic
    var nglToggle: Boolean?
        get() = if (FlipboardPrefs.getPreferences().contains("pref_key_ngl_toggle")) {
            FlipboardPrefs.getPreferences().getBoolean("pref_key_ngl_toggle", false)
        } else {
            null
        }
        set(value) {
            val editor = FlipboardPrefs.getPreferences().edit()
            if (value == null) {
                editor.remove("pref_key_ngl_toggle")
            } else {
                editor.putBoolean("pref_key_ngl_toggle", value)
            }
            editor.apply()
            // Only a concrete choice refreshes favorites and finishes SectionActivity instances.
            // Clearing the toggle to null just removes the key.
            if (value != null) {
                FavoritesRepository.refreshFavorites()
                FlipboardActivity.forEachInstance(SectionActivity::class.java) { it: SectionActivity -> it.finish() }
            }
        }

    /**
     * Precedence is the stored toggle, then, for users who have not seen flipping, the override
     * group, then the bucketed group, then false. Users who have seen flipping get true. For
     * example, with no toggle, flipping not seen, no override and a bucketed CONTROL_2, the result
     * is false.
     */
    val shouldStartInNgl: Boolean
        get() {
            val toggle = nglToggle
            if (toggle != null) return toggle
            if (!FlipboardManager.instance.hasSeenFlipping()) {
                // An override of group 1 or 2 yields false rather than null, so the elvis stops
                // there and bucketing, with its exposure log, is skipped.
                val group = resolveOverrideGroup()?.newUsersStartInNgl
                    ?: resolveGroup()?.newUsersStartInNgl
                    ?: false
                if (!group) return false
            }
            return true
        }

    private val eligibleForNgl: Boolean
        get() = FlipboardPrefs.getPreferences().getBoolean("pref_key_eligible_for_ngl_experiment", false)

    /**
     * This reads false whenever a toggle is stored, which keeps users who chose a mode out of
     * experiment 725. The setter only writes the flag.
     */
    var isEligibleFor725: Boolean
        get() = nglToggle == null && FlipboardPrefs.getPreferences().getBoolean("pref_key_eligible_for_ngl_experiment_725", false)
        set(eligible) {
            val editor = FlipboardPrefs.getPreferences().edit()
            editor.putBoolean("pref_key_eligible_for_ngl_experiment_725", eligible)
            editor.apply()
        }

    private val eligibleForNgl486: Boolean
        get() = FlipboardPrefs.getPreferences().getBoolean("pref_key_eligible_for_ngl_experiment_486", false)

    var hasShownEduPrompt: Boolean
        get() = FlipboardPrefs.getPreferences().getBoolean("pref_key_ngl_edu_prompt_displayed", false)
        set(value) {
            val editor = FlipboardPrefs.getPreferences().edit()
            editor.putBoolean("pref_key_ngl_edu_prompt_displayed", value)
            editor.apply()
        }

    /**
     * Experiment 447 requires a logged-in user flagged eligible whose bucket falls within bounds 1
     * to 10 of 100. The bucket check runs even when the user is ineligible.
     */
    private val isInFirstBucket: Boolean
        get() {
            val eligibility = FlipboardManager.instance.isLoggedIn && eligibleForNgl
            val bucketing = ExperimentBuckets.isInBucket(447, FlipboardManager.instance.user.uid, 100, 1, 10)
            return eligibility && bucketing
        }

    /**
     * Experiment 486 uses bounds 41 to 60 of 100 and is gated by its own eligibility flag.
     */
    private val isInSecondBucket: Boolean
        get() {
            val eligibility = FlipboardManager.instance.isLoggedIn && eligibleForNgl486
            val bucketing = ExperimentBuckets.isInBucket(486, FlipboardManager.instance.user.uid, 100, 41, 60)
            return eligibility && bucketing
        }

    /**
     * Returns null unless overrides are enabled. A missing preference counts as "0", and 0 or an
     * id matching no group also gives null.
     */
    private fun resolveOverrideGroup(): NglGroup? {
        if (!FlipboardManager.instance.isExperimentOverrideEnabled()) {
            return null
        }

        val override = FlipboardPrefs.getPreferences().getString("pref_key_ngl_experiment_725_override", null) ?: "0"
        val groupId = override.toInt()

        if (groupId != 0) {
            for (group in NglGroup.values()) {
                if (group.groupId == groupId) {
                    return group
                }
            }
        }

        return null
    }

    /**
     * Read-only or logged-out users get no group. Next, the 447 and 486 buckets return NGL before
     * the 725 check, without logging exposure. Then only users eligible for 725 are bucketed, and
     * exposure is logged for the first matching group on each call.
     */
    private fun resolveGroup(): NglGroup? {
        if (FlipboardManager.instance.user.isReadOnly ||
            !FlipboardManager.instance.isLoggedIn
        ) {
            return null
        }

        if (isInFirstBucket || isInSecondBucket) {
            return NglGroup.NGL
        }

        if (!isEligibleFor725) return null

        val userId = FlipboardManager.instance.user.uid

        for (group in NglGroup.values()) {
            val isInBucket = ExperimentBuckets.isInBucket(725, userId, 100, group.lowerBound, group.upperBound)
            if (isInBucket) {
                ExperimentLogger.logExposure("725", group.groupId.toString())
                return group
            }
        }

        return null
    }

    /**
     * Both trackers describe the same edu slide-up sheet. trackExited adds target_id accept only
     * on the accept path.
     */
    private fun trackEntered(type: UsageEvent.ItemType) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.edu
        event[UsageEvent.CommonEventData.display_style] = UsageEvent.DisplayStyle.slide_up_sheet
        event[UsageEvent.CommonEventData.item_type] = type
        event.submit()
    }

    private fun trackExited(type: UsageEvent.ItemType, accepted: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.edu
        event[UsageEvent.CommonEventData.display_style] = UsageEvent.DisplayStyle.slide_up_sheet
        event[UsageEvent.CommonEventData.item_type] = type
        if (accepted) {
            event[UsageEvent.CommonEventData.target_id] = UsageEvent.TargetId.accept
        }
        event.submit()
    }

    /**
     * The prompt shows only if experiments are on, it has not been shown, no toggle is stored and
     * the user would not start in NGL. With no toggle, that means a user who has not seen flipping
     * and has no NGL group. Returns true when a prompt was requested.
     */
    fun maybeShowOptInPrompt(activity: Activity): Boolean {
        if (ExperimentsSwitch.isEnabled() && !this.hasShownEduPrompt && nglToggle == null && !shouldStartInNgl) {
            if (AppConfig.getConfig().disableUserCommsApi) {
                // The prompt is marked shown before the dialog appears, so it is offered once even
                // if dismissed.
                hasShownEduPrompt = true
                trackEntered(UsageEvent.ItemType.ngl_opt_in_prompt)
                ActionDialog.createFromResId(activity, AppStrings.nglOptInPromptTitle, AppStrings.nglOptInPromptMessage)
                    .setPrimaryAction(AppStrings.nglOptInPromptAccept) {
                        trackExited(UsageEvent.ItemType.ngl_opt_in_prompt, true)
                        // Setting the toggle stores the choice and finishes section screens before
                        // the welcome prompt opens.
                        nglToggle = true
                        trackEntered(UsageEvent.ItemType.ngl_opt_in_welcome_prompt)
                        showWelcomePrompt(activity)
                    }
                    .setSecondaryAction(AppStrings.nglOptInPromptDecline)
                    .show()
            } else {
                // On this path the welcome prompt follows only a positive button, and the toggle
                // is not set here. The trailing callback records the prompt as shown.
                UserCommsManager.showUserComm(activity, "ngl_opt_in_prompt", null, { userComm, i ->
                    if (i != null && i == DialogInterface.BUTTON_POSITIVE) showWelcomePrompt(activity)
                }, null, null) { hasShownEduPrompt = true }
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Uses the local dialog when the user comms API is disabled, matching the opt-in prompt. Its
     * primary action logs acceptance and opens the preference screen.
     */
    fun showWelcomePrompt(activity: Activity) {
        if (AppConfig.getConfig().disableUserCommsApi) {
            ActionDialog.createFromResId(activity, AppStrings.nglWelcomePromptTitle, AppStrings.nglWelcomePromptMessage)
                .setPrimaryAction(AppStrings.nglWelcomePromptOpenSettings) {
                    trackExited(UsageEvent.ItemType.ngl_opt_in_welcome_prompt, true)
                    FLPreferenceActivity.start(activity)
                }
                .setSecondaryAction(AppStrings.nglWelcomePromptDismiss)
                .show()
        } else {
            UserCommsManager.showUserComm(activity, "ngl_opt_in_welcome_prompt")
        }
    }
}
