/*
 * Opens a newly made section through SectionLinkOpener, optionally with a fade between activities.
 */
package app.ads

import android.app.Activity
import android.app.ActivityOptions
import android.os.Bundle
import flipboard.gui.section.SectionLinkOpener

/** Opens a section the user just made. */
object YourSectionLinks {

    /** A fade-in for the opened section. */
    fun createTransitionBundle(activity: Activity): Bundle? =
        ActivityOptions.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()

    /**
     * Only sectionRemoteId, sourceRemoteId, navFrom and transitionBundle affect what happens. The
     * section is opened by its remote id, with sourceRemoteId as the section it was opened from.
     */
    fun open(
        activity: Activity,
        accountName: String,
        title: String,
        sectionRemoteId: String,
        boardId: String,
        transitionBundle: Bundle?,
        sourceRemoteId: String,
        description: String?,
        navFrom: String
    ) {
        SectionLinkOpener.fromRemoteId(sectionRemoteId).open(activity, navFrom, navFromSectionId = sourceRemoteId)
        // The bundle's contents are never passed on. A non-null bundle only asks for the same fade
        // through overridePendingTransition, which must come right after the start to affect it.
        if (transitionBundle != null) activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
