/*
 * Turns an intent made by createIntent into a system share. onCreate reads the URL, title, section
 * id and navigation source from the extras. It opens a chooser for a plain-text ACTION_SEND, with
 * the URL as text and the title as subject, and logs a share usage event carrying the URL. It
 * finishes in the same onCreate call whether or not a URL arrived.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.AdUsageTracker

/**
 * Shares an item's link through the system's share sheet (the apps that take text), then closes;
 * opened from places outside the app's screens, such as a custom tab's share button.
 */
class IntentShareActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the base onCreate has already finished the activity, it stops here, so no chooser
        // opens and no event is sent.
        if (isFinishing) return
        val url = intent.getStringExtra(EXTRA_URL)
        if (url != null) {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url)
                .putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra(EXTRA_TITLE))
            // A null chooser title leaves the heading to the system, and the chooser asks the user
            // to pick an app each time.
            startActivity(Intent.createChooser(send, null))
            AdUsageTracker.createShareEvent(intent.getStringExtra(EXTRA_SECTION_ID), intent.getStringExtra(EXTRA_NAV_FROM))
                .set(UsageEvent.CommonEventData.url, url)
                .submit()
        }
        finish()
    }

    override fun getScreenName(): String = "intent_share"

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        /**
         * Builds the extras onCreate reads: the item's sourceUrl becomes the shared text, and the
         * section's remoteId tags the usage event.
         */
        fun createIntent(context: Context, section: Section, item: PostItem<FeedItem>, navFrom: String): Intent =
            Intent(context, IntentShareActivity::class.java)
                .putExtra(EXTRA_URL, item.sourceUrl)
                .putExtra(EXTRA_TITLE, item.title)
                .putExtra(EXTRA_SECTION_ID, section.remoteId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
