/*
 * Routes taps from feeds to where they lead. Layout items go to their section through
 * SectionLinkOpener or else to the detail screen, and sections open through SectionLinkOpener.
 * Flips show a magazine panel in the activity's bottom sheet, and likes go to the server through
 * the API client. Every method needs a live FlipboardActivity, which supplies the sheet, the
 * dialogs and the context for starting screens.
 */
package app.ads

import android.view.View
import app.res.AppStrings
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.MagazineMentionPanel
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.ErrorHandler
import util.observeOnMain
import util.subscribeOnIo

/** Where a tap on an article or a section leads: its page, its section, its flip panel, its like. */
object ArticleNavigator {

    /** Opens an item of a layout: the section it stands for, else its page. */
    fun openLayoutItem(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, isSponsored: Boolean) {
        // A blank remote id counts as none, so such an item falls back to its detail page even
        // when it is marked as a section.
        val sectionId = item.section?.remoteid?.takeIf { it.isNotEmpty() }
        if (item.isSection && sectionId != null) {
            // The current section's remote id and the item's id go along to tell where the tap
            // came from.
            SectionLinkOpener.fromRemoteId(sectionId).open(activity, navFrom, section.remoteId, item.id)
        } else {
            openItemDetail(activity, item, section, navFrom)
        }
    }

    /** Shows the panel that flips [item] into a magazine, with [caption] to start from. */
    fun openItemActions(
        activity: FlipboardActivity,
        anchorView: View?,
        section: Section?,
        item: FeedItem,
        navFrom: String,
        caption: String?,
        contentView: View?,
        accentColor: Int = 0,
        isSponsored: Boolean = false,
        isPromoted: Boolean = false,
        filter: UsageEvent.Filter? = null
    ) {
        // Finishing in the panel closes the bottom sheet it is shown in.
        val panel = MagazineMentionPanel(activity, section, item, caption, navFrom, MagazineMentionPanel.DoneCallback {
            activity.bottomSheet.dismissSheet()
        }, isPromoted, filter)
        activity.bottomSheet.showWithSheetView(panel.view)
    }

    fun openSection(activity: FlipboardActivity, section: Section, navFrom: String, accentColor: Int) {
        SectionLinkOpener.forSection(section).open(activity, navFrom)
    }

    fun openSectionFeed(activity: FlipboardActivity, section: Section, navFrom: String) {
        SectionLinkOpener.forSection(section).open(activity, navFrom)
    }

    /** Opens the page of [item] in the detail screen. */
    fun openItemDetail(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section?,
        navFrom: String,
        filter: UsageEvent.Filter? = null,
        index: Int = 0,
        forward: Boolean = false,
        view: View? = null,
        isSponsored: Boolean = false
    ) {
        // navFrom travels to the detail screen as the extra_nav_from extra.
        activity.startActivity(DetailActivity.createIntent(activity, section, item).putExtra("extra_nav_from", navFrom))
    }

    /**
     * Likes [itemForLikes], or takes the like back when it is liked already; the item shows the
     * new state at once and goes back to the old one when the server refuses.
     */
    fun toggleLike(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        itemForLikes: FeedItem,
        navFrom: String,
        itemView: View?,
        isSponsored: Boolean,
        filter: UsageEvent.Filter?
    ) {
        // An item without an id cannot be sent to the server, so nothing changes for it.
        val itemId = itemForLikes.id ?: return
        // The flag flips before the request, so the view shows the new state at once: an unliked
        // item reads as liked while the like call is still running.
        val like = !itemForLikes.isLiked
        itemForLikes.isLiked = like
        val api = FlipboardManager.instance.flapClient.api
        (if (like) api.like(itemId) else api.unlike(itemId))
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { if (!it.success) itemForLikes.isLiked = !like }
            .doOnError {
                // A network or server error restores the old state and tells the user. An answer
                // with success false restores it silently in doOnNext instead.
                itemForLikes.isLiked = !like
                activity.dialogHelper.showError(activity.getString(AppStrings.action_failed))
            }
            .subscribe(ErrorHandler())
    }
}
