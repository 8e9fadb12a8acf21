package app.experiments

import experiments.ExperimentBuckets
import experiments.ExperimentLogger
import flipboard.service.FlipboardManager

object LoginLinkExperiment {

    private enum class LoginLinkGroup(
        val lowerBound: Int,
        val upperBound: Int,
        val groupId: Int,
        val showLoginLink: Boolean
    ) {
        /**
         * Only buckets 1-18 of 100 are assigned; users outside them resolve to null and see no
         * link.
         */
        CONTROL_1(1, 6, 1, false),
        CONTROL_2(7, 12, 2, false),
        LOGIN_LINK(13, 18, 3, true)
    }

    /**
     * Returns true if the login link should be shown.
     * Users with the experiment override enabled always see it.
     * All other users see it only if they are in the LOGIN_LINK bucket.
     */
    fun shouldShowLoginLink(): Boolean {
        if (FlipboardManager.instance.isExperimentOverrideEnabled()) {
            return true
        }
        return resolveGroup()?.showLoginLink == true
    }

    private fun resolveGroup(): LoginLinkGroup? {
        // Users excluded here get null, so the link stays hidden unless the override is on.
        if (!FlipboardManager.isInitialized ||
            FlipboardManager.instance.isSignedOut ||
            FlipboardManager.instance.isGuest()
        ) {
            return null
        }

        val userId = FlipboardManager.instance.userId ?: return null
        for (group in LoginLinkGroup.values()) {
            // Exposure is logged only when a group matches, and at most once per call.
            if (ExperimentBuckets.isInBucket(749, userId, 100, group.lowerBound, group.upperBound)) {
                ExperimentLogger.logExposure("749", group.groupId.toString())
                return group
            }
        }
        return null
    }
}
