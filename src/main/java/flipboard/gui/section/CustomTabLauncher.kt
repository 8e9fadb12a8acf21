/*
 * Opens a feed item in a Chrome Custom Tab and links its toolbar back into the app.
 * openInCustomTab builds the CustomTabsIntent on the activity's session and adds an action button
 * and two menu entries, whose PendingIntents come from the private builders. It then logs an item
 * enter event, starts a clock and installs a dismiss callback that reports time spent through
 * logTimeSpent. Finally it passes CustomTabOpener a callback that routes back to ItemOpener.
 * useCustomTabs reads the preference for this path.
 */
package flipboard.gui.section

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import app.ads.CustomTabOpener
import app.res.R
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.usage.UsageEvent
import usage.AdUsageTracker
import androidx.core.content.ContextCompat
import util.ColorUtils
import util.PendingIntentFlags
import flipboard.service.sectionId

/**
 * Helpers to launch Chrome Custom Tabs
 *
 */
object CustomTabLauncher {

    /**
     * Draws a drawable resource into a new ARGB_8888 bitmap at its intrinsic size, because the
     * Custom Tabs builder takes icons as bitmaps. The resource must resolve, or the !! throws. It
     * must also report a positive intrinsic width and height, since createBitmap rejects zero or
     * negative sizes.
     */
    private fun drawableToBitmap(context: Context, drawableRes: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableRes)!!
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The bounds must match the canvas; otherwise the drawable draws at its default empty
        // bounds and the bitmap stays blank.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Builds the PendingIntent for the Comments menu entry from CommentsActivity.createIntent,
     * carrying the item, section, nav source and optional filter.
     */
    private fun commentsPendingIntent(
        activity: FlipboardActivity,
        section: Section,
        feedItem: FeedItem,
        navFrom: String,
        filter: UsageEvent.Filter?
    ): PendingIntent {
        val commentsIntent: Intent =
            CommentsActivity.createIntent(activity, section, feedItem, navFrom, false, filter)
        // All three builders use request code 7777 with FLAG_CANCEL_CURRENT. Any earlier
        // PendingIntent that matches the same intent is cancelled and replaced, so the new one
        // carries the current item's extras.
        return PendingIntent
            .getActivity(
                activity.applicationContext,
                7777,
                commentsIntent,
                PendingIntentFlags.withMutability(
                    flags = PendingIntent.FLAG_CANCEL_CURRENT,
                    mutable = false
                )
            )
    }

    /**
     * ShareActivity gets the item's source URL as EXTRA_TEXT, plus extras that mark the source as
     * detail and the launch as coming from a custom tab.
     */
    private fun sharePendingIntent(
        activity: FlipboardActivity,
        sourceURL: String?
    ): PendingIntent {
        val shareIntent = Intent(activity, ShareActivity::class.java)
        shareIntent.putExtra(Intent.EXTRA_TEXT, sourceURL)
        shareIntent.putExtra("flipboard.extra.navigating.from", "detail")
        shareIntent.putExtra("flipboard.extra.from.custom.tab", true)
        return PendingIntent
            .getActivity(
                activity.applicationContext,
                7777,
                shareIntent,
                PendingIntentFlags.withMutability(
                    flags = PendingIntent.FLAG_CANCEL_CURRENT,
                    mutable = false
                )
            )
    }

    /**
     * Builds the PendingIntent for the toolbar action button from
     * IntentShareActivity.createIntent.
     */
    private fun intentSharePendingIntent(
        activity: FlipboardActivity,
        item: PostItem<FeedItem>,
        section: Section,
        navFrom: String
    ): PendingIntent {
        return PendingIntent
            .getActivity(
                activity.applicationContext,
                7777,
                IntentShareActivity.createIntent(activity, section, item, navFrom),
                PendingIntentFlags.withMutability(
                    flags = PendingIntent.FLAG_CANCEL_CURRENT,
                    mutable = false
                )
            )
    }

    /**
     * Log a [UsageEvent.EventCategory.item] view
     * with the duration of the view
     */
    private fun logTimeSpent(startedAt: Long, section: Section, item: PostItem<FeedItem>) {
        // Uses the same monotonic clock as startedAt, so wall-clock changes cannot skew the
        // result. For example, startedAt 10000 and dismissal at 25000 give 15000 ms.
        val timeAt = SystemClock.elapsedRealtime()
        val timeSpent = timeAt - startedAt
        // The duration is reported twice: as a SectionTimeSpent keyed by section id, and as an
        // item viewed event with time_spent.
        SectionViewUsageTracker.events.post(
            SectionTimeSpent(
                section.sectionId,
                timeSpent,
            )
        )
        AdUsageTracker.createEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.viewed,
            section,
            item.legacyItem,
            null
        ).apply {
            set(UsageEvent.CommonEventData.time_spent, timeSpent)
            submit()
        }
    }

    /**
     * Hands the item back to the in-app ItemOpener when CustomTabOpener invokes its callback.
     */
    private fun openItemFromCustomTab(
        item: PostItem<FeedItem>,
        section: Section,
        index: Int,
        activity: FlipboardActivity,
        forward: Boolean,
        logoView: View,
        navFrom: String,
        context: Context,
        flipUri: Uri
    ) = ItemOpener.openItem(item, section, index, null, activity, forward, logoView, navFrom)

    fun openInCustomTab(
        item: PostItem<FeedItem>,
        section: Section,
        index: Int,
        activity: FlipboardActivity,
        forward: Boolean,
        logoView: View,
        navFrom: String,
        filter: UsageEvent.Filter?
    ) {
        val shareIcoBitmap = drawableToBitmap(activity, R.drawable.action_bar_discuss)

        CustomTabsIntent.Builder(activity.customTabsSession)
            .setToolbarColor(ColorUtils.getColor(activity, R.color.any_black))
            .apply {
                // Custom enter and exit animations are set only when the app has animations
                // enabled.
                if (FlipboardManager.instance.isAnimationEnabled()) {
                    setExitAnimations(
                        activity,
                        R.anim.fade_out_short_anim,
                        R.anim.tombstone_close_exit_cta
                    )
                    setStartAnimations(
                        activity,
                        R.anim.tombstone_cta_enter,
                        R.anim.tombstone_open_enter
                    )
                }
            }
            .setActionButton(
                shareIcoBitmap,
                activity.getString(R.string.share_label),
                intentSharePendingIntent(
                    activity,
                    item,
                    section,
                    "detail"
                )
            )
            .addMenuItem(
                activity.getString(R.string.share_browser_menu_button),
                sharePendingIntent(activity, item.sourceUrl)
            )
            .addMenuItem(
                activity.getString(R.string.comments_button),
                commentsPendingIntent(activity, section, item.legacyItem, navFrom, filter)
            )
            .setCloseButtonIcon(drawableToBitmap(activity, R.drawable.ic_action_bar_haircross))
            .setSecondaryToolbarColor(
                ColorUtils.getColor(activity, R.color.footer_categories_bg_color)
            )
            .build()
            .apply {
                val enter = AdUsageTracker.createEvent(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.enter,
                    section, item.legacyItem, null
                )
                // target_id is the topic tag of the item's topic link, or null when the item has
                // none.
                enter.set(UsageEvent.CommonEventData.target_id, item.legacyItem.topicSectionLink?.topicTag)
                enter.set(UsageEvent.CommonEventData.nav_from, navFrom)
                if (filter != null) {
                    enter.set(UsageEvent.CommonEventData.filter, filter)
                }
                enter.submit(true)
                // The Dismissable captures this start time so logTimeSpent can measure the visit;
                // assigning it replaces any earlier callback on the activity.
                val startedAt = SystemClock.elapsedRealtime()
                activity.customTabsCallback = FlipboardActivity.Dismissable {
                    logTimeSpent(startedAt, section, item)
                }
                val itemLink = LinkHelper.getLinkForItem(item)
                // Prefers the AMP URL when the item has one, otherwise the source URL.
                val uri = Uri.parse(item.ampUrl ?: item.sourceUrl)
                CustomTabOpener.openCustomTab(activity, this, uri, itemLink) { context, flipUri ->
                    openItemFromCustomTab(item, section, index, activity, forward, logoView, navFrom, context, flipUri)
                }
            }
    }

    /**
     * @return True if chrome custom tabs is enabled
     */
    fun useCustomTabs() =
        FlipboardPrefs
            .getPreferences().getBoolean("pref_key_use_chrome_custom_tabs", false)
}
