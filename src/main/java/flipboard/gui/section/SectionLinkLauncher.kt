package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.app.Activity
import flipboard.activities.SectionActivity
import flipboard.toolbox.usage.UsageEvent

/** Opens the section of [remoteId] in a [SectionActivity]; made by the [SectionLinkOpener] factories. */
class SectionLinkLauncher(val remoteId: String) {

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
        val intent = SectionActivity.createIntent(context, remoteId, navFrom.orEmpty(), navFromSectionId, navFromItemId, closeOtherSections, filter)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intentHook?.invoke(intent)
        context.startActivity(intent)
    }
}
