/*
 * Assigns users to one of four experiment 768 groups, which decide whether the cover page shows
 * and whether the enthusiast onboarding flow is used. Uninitialized, signed-out and guest users
 * get no group, so both flags read false. When overrides are enabled, an override group wins over
 * bucketing, and only bucketing logs exposure.
 */
package app.experiments

import experiments.ExperimentBuckets
import experiments.ExperimentLogger
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs

object Override768Experiment {

    /**
     * The ranges 1–25, 26–50, 51–75 and 76–100 split the 100 slots evenly. Only
     * ENTHUSIAST_NO_COVER hides the cover.
     */
    private enum class Group768(
        val lowerBound: Int,
        val upperBound: Int,
        val groupId: Int,
        val showCoverPage: Boolean,
        val useEnthusiastOnboardingFlow: Boolean
    ) {
        CONTROL_1(1, 25, 1, true, false),
        CONTROL_2(26, 50, 2, true, false),
        ENTHUSIAST_WITH_COVER(51, 75, 3, true, true),
        ENTHUSIAST_NO_COVER(76, 100, 4, false, true)
    }

    val groupLabels: LinkedHashMap<String, String> = linkedMapOf(
        "0" to "(No override, Control 1)",
        "1" to "Control (uses existing cover and no changes to onboarding)",
        "3" to "New onboarding flow, new cover used",
        "4" to "New onboarding flow, no cover shown"
    )

    val shouldShowCoverPage: Boolean
        get() = resolveGroup()?.showCoverPage ?: false

    val shouldUseEnthusiastFlow: Boolean
        get() = resolveGroup()?.useEnthusiastOnboardingFlow ?: false

    private fun resolveGroup(): Group768? {
        if (!FlipboardManager.isInitialized ||
            FlipboardManager.instance.isSignedOut ||
            FlipboardManager.instance.isGuest()
        ) {
            return null
        }

        // The override is resolved twice, and preferences are read on each call.
        if (resolveOverrideGroup() != null) return resolveOverrideGroup()

        val userId = FlipboardManager.instance.userId ?: return null
        for (group in Group768.values()) {
            if (ExperimentBuckets.isInBucket(768, userId, 100, group.lowerBound, group.upperBound)) {
                ExperimentLogger.logExposure("768", group.groupId.toString())
                return group
            }
        }
        return null
    }

    private fun resolveOverrideGroup(): Group768? {
        if (!FlipboardManager.instance.isExperimentOverrideEnabled()) {
            return null
        }

        val override = FlipboardPrefs.getPreferences().getString("pref_key_enthusiast_onboarding_experiment_768_override", null) ?: "0"

        // A non-numeric value, or 0, matches no group and falls through to bucketing.
        return override.toIntOrNull()?.let { groupId ->
            Group768.values().find { it.groupId == groupId }
        }
    }
}
