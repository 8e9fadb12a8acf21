package helpers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import app.ads.FlipLogger
import app.res.R
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.AdUsageTracker
import util.observeOnMain
import util.subscribeOnIo
import app.ads.ActionSheet
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.FeedSectionLink
import flipboard.activities.ShareActivity

/** What the item menus do with an item: share it, like it, open its comments or its page. */
object ItemActions {

    /** Shares the item's link through the system's share sheet. */
    fun openShareSheet(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        shareItem(activity, section, item, navFrom, item.strippedTitle)
    }

    private fun shareItem(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, subject: String?) {
        share(activity, item.sourceURL, subject)
        AdUsageTracker.createShareEvent(section.remoteId, navFrom).set(UsageEvent.CommonEventData.url, item.sourceURL).submit()
    }

    /** Shares the item's link; the title of its author's or topic's section stands in for a missing title. */
    fun shareLink(activity: FlipboardActivity, contentView: View, section: Section, item: FeedItem, navFrom: String, sectionTitle: String?) {
        shareItem(activity, section, item, navFrom, item.strippedTitle ?: sectionTitle)
    }

    fun shareUrl(activity: FlipboardActivity, url: String?, section: Section?, navFrom: String) {
        share(activity, url, null)
    }

    private fun share(activity: FlipboardActivity, url: String?, subject: String?) {
        if (url == null) return
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        activity.startActivity(Intent.createChooser(send, null))
    }

    /** Opens the item's page outside the app. */
    fun openInBrowser(activity: FlipboardActivity, item: FeedItem) {
        val url = item.urls?.firstOrNull() ?: item.sourceURL ?: return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            FlipLogger.MAIN.errorThrowable(e)
        }
    }

    /** The item's comments. */
    fun openCommentary(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, navFrom, false, null))
    }

    /** The item's comments, with the reply field ready for a new comment. */
    fun openCommentComposer(item: FeedItem, section: Section?, activity: FlipboardActivity, navFrom: String, showPreview: Boolean) {
        activity.startActivity(
            CommentsActivity.createIntent(activity, section, item, navFrom, showPreview, null).putExtra(CommentsActivity.EXTRA_COMPOSE, true)
        )
    }

    /**
     * Likes [likeItem] on the server, or takes the like back; the item's observers (the toolbar's like
     * icon) see the new state, which goes back when the server refuses.
     */
    fun toggleLike(activity: FlipboardActivity, section: Section, item: FeedItem, likeItem: FeedItem, navFrom: String, anchor: View) {
        val like = !likeItem.isLiked
        setLiked(likeItem, like)
        val api = FlipboardManager.instance.flapClient.api
        (if (like) api.like(likeItem.socialId) else api.unlike(likeItem.socialId))
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({ if (!it.success) undoLike(anchor, likeItem, like) }, { FlipLogger.MAIN.errorThrowable(it); undoLike(anchor, likeItem, like) })
    }

    private fun undoLike(anchor: View, likeItem: FeedItem, like: Boolean) {
        setLiked(likeItem, !like)
        ToastUtils.show(anchor.context, anchor.context.getString(R.string.like_failed))
    }

    private fun setLiked(likeItem: FeedItem, like: Boolean) {
        likeItem.isLiked = like
        likeItem.commentary.likeCount = (likeItem.commentary.likeCount + if (like) 1 else -1).coerceAtLeast(0)
        likeItem.notifyCommentaryChanged()
    }

    /** Flips the item into one of the user's magazines: the flip sheet ([ShareActivity]) with the item's link. */
    @JvmStatic
    fun flipItem(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        activity.startActivity(
            Intent(activity, ShareActivity::class.java)
                .putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                .putExtra("extra_section_id", section.remoteId)
                .putExtra("flipboard.extra.navigating.from", navFrom)
        )
    }

    /** The menu of an item's publisher: its name, and its section to open. */
    @JvmStatic
    fun showPublisherOptions(activity: FlipboardActivity, anchor: View, section: Section?, item: FeedItem, navFrom: String, publisher: FeedSectionLink?) {
        val link = publisher ?: return
        val sheet = ActionSheet.create(activity)
        link.title?.let { sheet.setHeader(it) }
        sheet.addItem(R.string.open_publisher) { SectionLinkOpener.create(link).open(activity, navFrom, section?.remoteId, item.id) }
        sheet.show()
    }

    /** A tap on an item's caption or its comment and like counts: its comments, or the reply field when it has none yet. */
    fun openItemFromCaption(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, compose: Boolean) {
        if (compose) openCommentComposer(item, section, activity, navFrom, false) else openCommentary(activity, item, section, navFrom)
    }
}
