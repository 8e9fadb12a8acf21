/*
 * Opens a section by remote id. The TV section goes to the TV home; any other section gets a
 * section activity intent carrying the navigation origin, which is then started.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.app.Activity
import flipboard.activities.FlipboardTvActivity
import flipboard.activities.SectionActivity
import flipboard.toolbox.usage.UsageEvent
import ik.FlipboardTvPresenter

/** Opens the section of [remoteId] in a [SectionActivity] (the TV section in the TV home); made by the [SectionLinkOpener] factories. */
class SectionLinkLauncher(val remoteId: String) {

    /**
     * JvmOverloads gives Java callers overloads for the trailing defaults.
     */
    @JvmOverloads
    fun open(
        context: Context,
        navFrom: String?,
        navFromSectionId: String? = null,
        navFromItemId: String? = null,
        closeOtherSections: Boolean = false,
        filter: UsageEvent.Filter? = null,
        intentHook: ((Intent) -> Unit)? = null
    ) {
        // The TV section opens in the TV home, which shows it with its own controls.
        if (remoteId == FlipboardTvPresenter.SECTION_ID) return FlipboardTvActivity.start(context)
        val intent = SectionActivity.createIntent(context, remoteId, navFrom.orEmpty(), navFromSectionId, navFromItemId, closeOtherSections, filter)
        // Starting an activity from a context that is not an activity needs the new-task flag.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The hook sees the finished intent, flags included, just before it starts.
        intentHook?.invoke(intent)
        context.startActivity(intent)
    }
}
