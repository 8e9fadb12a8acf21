/*
 * Routes open and share actions either into this app's own screens or out to a separate app
 * package. The choice depends on the user's redirect setting and on whether that package is
 * installed, with its Play Store page as the fallback. Each public method picks an intent and
 * starts it. When the action leaves for the other app or the store, it then submits an
 * open_flipboard usage event with the chosen target and nav origin. All three entry points share
 * the store intent, which carries the campaign inside its referrer.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.res.AnimRes
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.TargetId
import util.isPackageInstalled

/**
 * Opens Briefing content in Flipboard, redirecting to the Play Store
 * if Flipboard isn't installed.
 */
object BriefingLauncher {

    /**
     * Builds a Play Store details intent for the external package. The utm pairs are joined first,
     * then appendQueryParameter percent-encodes the whole string as one referrer value: campaign
     * "x" gives referrer=utm_source%3Dbriefing%26utm_medium%3Dbriefing_plus%26utm_campaign%3Dx.
     * The campaign is not encoded before joining, so an '&' or '=' inside it adds pairs inside the
     * referrer.
     */
    private fun buildPlayStoreIntent(campaign: String): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://play.google.com/store/apps/details")
                .buildUpon()
                .appendQueryParameter("id", "flipboard.app")
                .appendQueryParameter("referrer", mapOf(
                    "utm_source" to "briefing",
                    "utm_medium" to "briefing_plus",
                    "utm_campaign" to campaign
                ).entries.joinToString("&") { "${it.key}=${it.value}" })
                .build()
            // Pinning the intent to the store package keeps it from resolving to a browser or
            // chooser; if no activity in that package matches, startActivity throws.
            `package` = "com.android.vending"
            // NEW_TASK with CLEAR_TASK starts the target in a fresh task, which also lets a
            // non-Activity Context start it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
    }

    /**
     * Opens the main Flipboard/Briefing experience.
     */
    @JvmStatic
    fun launchBriefing(context: Context, navFrom: String, campaign: String) {
        val intent: Intent
        val targetId: UsageEvent.TargetId

        // Without redirect, this app's own launch screen opens and the event targets briefing;
        // with redirect, the external app's launcher alias opens if installed, else the store
        // page.
        if (!FlipboardManager.instance.user.shouldRedirectToFlipboard()) {
            intent = LaunchActivity.intentFor(context, navFrom)
            targetId = TargetId.briefing
        } else {
            val pm = context.packageManager
            if (pm.isPackageInstalled("flipboard.app")) {
                intent = Intent().apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // Names the external app's launch alias directly, so no intent-filter matching
                    // is involved.
                    setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
                }
                targetId = TargetId.flipboard
            } else {
                intent = buildPlayStoreIntent(campaign)
                targetId = TargetId.play_store
            }
        }
        // The event is submitted only after startActivity returns, so a launch that throws records
        // nothing.
        context.startActivity(intent)
        trackOpenEvent(targetId, navFrom)
    }

    /**
     * Opens a specific section in Flipboard, falling back to the Flipboard
     * section view UI or the Play Store.
     */
    @JvmStatic
    fun openSection(
        activity: Activity,
        sectionLink: ValidSectionLink,
        openInAppIfNotInstalled: Boolean,
        navFrom: String,
        source: String? = null,
        referringItemId: String? = null,
        ad: Ad? = null,
        existingSection: Section? = null,
        campaign: String = "briefing_plus_unknown"
    ) {
        // When redirecting there are three outcomes: a deep link into the installed app, this
        // app's section UI if openInAppIfNotInstalled is set, or the store page. Without redirect
        // the section always opens in this app's UI. Neither in-app path submits an open_flipboard
        // event.
        if (FlipboardManager.instance.user.shouldRedirectToFlipboard()) {
            val pm = activity.packageManager
            if (pm.isPackageInstalled("flipboard.app")) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    data = Uri.parse("flipboard://showSection/${sectionLink.remoteId}")
                    `package` = "flipboard.app"
                }
                activity.startActivity(intent)
                trackOpenEvent(TargetId.flipboard, navFrom)
            } else if (openInAppIfNotInstalled) {
                openSectionInFlipboardUi(sectionLink, ad, existingSection, activity, navFrom, source, referringItemId)
            } else {
                activity.startActivity(buildPlayStoreIntent(campaign))
                trackOpenEvent(TargetId.play_store, navFrom)
            }
        } else {
            openSectionInFlipboardUi(sectionLink, ad, existingSection, activity, navFrom, source, referringItemId)
        }
    }

    private fun openSectionInFlipboardUi(
        sectionLink: ValidSectionLink,
        ad: Ad?,
        existingSection: Section?,
        activity: Activity,
        navFrom: String?,
        source: String?,
        referringItemId: String?
    ) {
        // Builds the opener from the link, optional ad and existing section. It then opens it with
        // LaunchExtrasSetter::addLaunchExtras as the intent callback, so the launched screen gets
        // the launch-origin extra.
        val linkFactory = SectionLinkOpener.forAdLink(sectionLink, ad, existingSection)
        linkFactory.open(
            activity, navFrom, source, referringItemId,
            false, null, LaunchExtrasSetter::addLaunchExtras
        )
        // Must come after open so the custom enter and exit animations apply to the transition
        // just started.
        activity.overridePendingTransition(AnimRes.enterAnim, AnimRes.exitAnim)
    }

    /**
     * Every external launch path calls this: one open_flipboard event per launch, tagged with
     * where it went and where the user came from.
     */
    private fun trackOpenEvent(targetId: TargetId, navFrom: String) {
        UsageEvent.create(EventAction.open_flipboard, EventCategory.general).also { usageEvent ->
            usageEvent.set(CommonEventData.target_id, targetId)
            usageEvent.set(CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }
    }

    /**
     * Shares an item to the Flipboard app, falling back to the Play Store
     * if it isn't installed, or to the in-app item actions.
     */
    fun shareItem(
        activity: FlipboardActivity,
        item: FeedItem,
        boardTitleView: View?,
        firstResponder: View?,
        navFrom: String,
        campaign: String
    ) {
        // When redirecting, sends the item's source URL as plain text straight to the external
        // app's share alias, or opens the store page if that app is missing. Otherwise this app's
        // item-action sheet opens with a null section.
        if (FlipboardManager.instance.user.shouldRedirectToFlipboard()) {
            val openUI: Intent
            val targetId: TargetId
            val pm = activity.packageManager
            if (pm.isPackageInstalled("flipboard.app")) {
                openUI = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                    type = "text/plain"
                    setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                }
                targetId = TargetId.flipboard
            } else {
                openUI = buildPlayStoreIntent(campaign)
                targetId = TargetId.play_store
            }
            activity.startActivity(openUI)
            trackOpenEvent(targetId, navFrom)
        } else {
            ArticleNavigator.openItemActions(activity, boardTitleView, null, item, navFrom, null, firstResponder)
        }
    }

    /**
     * Marks the launched intent with the launch-origin extra.
     */
    object LaunchExtrasSetter {
        /**
         * Receives the intent the in-app section opener builds and sets the boolean launch-origin
         * extra to true.
         */
        fun addLaunchExtras(intent: Intent) {
            intent.putExtra("extra_launched_from_samsung", true)
        }
    }
}
