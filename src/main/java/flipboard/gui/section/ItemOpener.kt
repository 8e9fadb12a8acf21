package flipboard.gui.section

import android.content.Intent
import android.view.View
import androidx.browser.customtabs.CustomTabsService
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads.ArticleNavigator
import app.history.ViewHistoryHelper
import helpers.ItemActions

/**
 * Opens a feed item where it reads best: a section link as its section, an article in a custom
 * tab when the user chose those, a video the app plays itself in [VideoActivity], anything else in the app's detail screen ([ArticleNavigator.openItemDetail]);
 * with openComments, the item's comments open over it.
 */
object ItemOpener {
    @JvmStatic
    @JvmOverloads
    fun openItem(
        item: ValidItem<FeedItem>,
        section: Section,
        index: Int,
        unreadCount: Int? = null,
        activity: FlipboardActivity,
        openedFromPreselect: Boolean,
        navFromView: View?,
        navFrom: String,
        openComments: Boolean = false,
        isSponsoredStoryboard: Boolean = false,
        filter: UsageEvent.Filter? = null
    ) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.position, index)
            .set(UsageEvent.CommonEventData.promoted, isSponsoredStoryboard)
            .set(UsageEvent.CommonEventData.filter, filter?.name)
            .submit()
        ViewHistoryHelper.createAndInsertViewHistoryItem(item.legacyItem)
        when {
            item is SectionLinkItem -> {
                val linked = FlipboardManager.instance.user.getSectionByLink(item.sectionLink)
                FlipboardManager.instance.user.rememberSection(linked)
                activity.startActivity(SectionActivity.createIntent(activity, linked.remoteId, navFrom, section.remoteId, item.id, false, filter))
            }
            // without a browser that offers custom tabs the page opens in the app (the custom tab's own fallback comes back here)
            item is PostItem && navFromView != null && CustomTabLauncher.useCustomTabs() && hasCustomTabs(activity) ->
                CustomTabLauncher.openInCustomTab(item, section, index, activity, openedFromPreselect, navFromView, navFrom, filter)
            item is VideoUrlItem && VideoActivity.isPlayable(item) -> VideoActivity.open(activity, section, item)
            else -> ArticleNavigator.openItemDetail(activity, item.legacyItem, section, navFrom, filter, index)
        }
        if (openComments) ItemActions.openCommentary(activity, item.legacyItem, section, navFrom)
    }

    private fun hasCustomTabs(activity: FlipboardActivity) =
        activity.packageManager.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0).isNotEmpty()

    /** The same as [openItem], under the argument names some callers use. */
    @JvmStatic
    @JvmOverloads
    fun open(
        item: ValidItem<FeedItem>,
        section: Section,
        unreadCount: Int = 0,
        index: Int? = null,
        activity: FlipboardActivity,
        launchedByRemote: Boolean,
        anchorView: View?,
        source: String,
        openComments: Boolean = false
    ) = openItem(item, section, index ?: 0, unreadCount, activity, launchedByRemote, anchorView, source, openComments)
}

/** [ItemOpener.openItem] in the form the flip view's pages call it; [openSocialCard] opens the item's comments. */
fun openItem(item: ValidItem<FeedItem>, section: Section, index: Int, activity: FlipboardActivity, fromPreselect: Boolean, referrer: View?, navFrom: String, openSocialCard: Boolean) =
    ItemOpener.openItem(item, section, index, null, activity, fromPreselect, referrer, navFrom, openSocialCard)
