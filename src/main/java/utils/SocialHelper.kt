/*
 * Shares a section through the system chooser and logs a share usage event.
 */
package utils

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Sharing of sections to other apps. */
object SocialHelper {
    /** Offers the link of [section] (its web page, else the app's own link to it) to the apps that take text, under the title [titleResId]. */
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String, titleResId: Int) {
        // A text/plain ACTION_SEND, so every app that accepts text appears in the chooser.
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, section.title)
            .putExtra(Intent.EXTRA_TEXT, section.meta.sourceURL ?: "flipboard://showSection/${section.remoteId}")
        // The chooser is shown even when the user has set a default app for the intent.
        activity.startActivity(Intent.createChooser(send, activity.getString(titleResId)))
        // startActivity returns at once, so the event is sent whether or not the user picks an
        // app.
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            // submit is called after both fields are set, so the event carries them.
            submit()
        }
    }
}
