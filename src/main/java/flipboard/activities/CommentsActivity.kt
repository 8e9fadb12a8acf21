/*
 * Parses the item from the intent, finds its section, and connects the reply field to a
 * ReplyInputController that starts out aimed at the item's thread. The CommentsView is given the
 * same controller, and postReply reads the controller's target and mode at send time. The reply is
 * posted off the main thread. On success the controller is reset to the thread and the comments
 * reload.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import app.feed.items.ReplyInputController
import app.feed.items.ReplyMode
import app.ads.FlipLogger
import app.ads.ViewContextUtils
import app.res.R
import flipboard.gui.CommentsView
import flipboard.gui.FLMentionEditText
import flipboard.gui.ToastUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import helpers.CommentPermissions
import json.JsonUtils
import util.observeOnMain
import util.subscribeOnIo

/**
 * The comments on an item in a [CommentsView], and a field that posts a reply to its thread or to
 * the comment chosen. The item comes in the intent, so a web page's link (an item with only a URL)
 * has comments too.
 */
class CommentsActivity : FlipboardActivity() {

    private lateinit var item: FeedItem
    private var section: Section? = null
    private lateinit var commentsView: CommentsView
    private lateinit var replyInput: FLMentionEditText
    private lateinit var replyHandler: ReplyInputController

    override fun getReportSection(): Section? = section

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If parsing yields null, an empty FeedItem stands in so the screen still opens.
        item = JsonUtils.fromJson(intent.getStringExtra(EXTRA_ITEM), FeedItem::class.java) ?: FeedItem()
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        section = FlipboardManager.instance.user.findSection(sectionId)
        setContentView(R.layout.comments_activity)
        title = item.strippedTitle ?: getString(R.string.comments_button)
        replyInput = findViewById(R.id.comments_reply_input)
        replyInput.setupMentions(this, "flipboard", section)
        replyHandler = ReplyInputController(replyInput)
        replyHandler.replyToThread(item.primaryItem)
        findViewById<Button>(R.id.comments_reply_send).setOnClickListener { postReply() }
        if (intent.getBooleanExtra(EXTRA_COMPOSE, false)) replyInput.requestFocus()
        commentsView = findViewById(R.id.comments_view)
        // The thread's section is the user's own section if found, else a new one built from the
        // id, else the user's default section when no id came.
        val threadSection = section ?: sectionId?.let { Section(it, null, null, "flipboard", null, false) } ?: FlipboardManager.instance.user.defaultSection()
        commentsView.loadItem(threadSection, item, null, replyHandler, intent.getBooleanExtra(EXTRA_SHOW_PREVIEW, false))
    }

    /** Posts the reply to the thread, or to the comment the reply link chose; signing in comes first. */
    private fun postReply() {
        val text = replyInput.getStrippedText()
        if (text.isEmpty()) return
        if (!FlipboardManager.instance.user.isLoggedIn) {
            CommentPermissions.showSignIn(this)
            return
        }
        val target = replyHandler.feedItem ?: item.primaryItem
        // The server id is the social id, else the source URL; an item with neither makes the send
        // do nothing, with no message shown.
        val oid = target.socialId ?: target.sourceURL ?: return
        // The parent comment id is passed only in REPLY_TO_COMMENT mode; in any other mode it is
        // null and the reply goes to the thread.
        val parent = replyHandler.comment?.id.takeIf { replyHandler.replyMode == ReplyMode.REPLY_TO_COMMENT }
        ViewContextUtils.bindTo(FlipboardManager.instance.flapClient.api.replyToComment(oid, text, replyInput.getMentions(), parent, false), this)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({
                if (it.success) {
                    replyInput.clear()
                    // Resetting to the thread makes the next reply go to the item, not to the
                    // comment last answered.
                    replyHandler.replyToThread(item.primaryItem)
                    commentsView.refresh(true, null)
                } else {
                    // A reply the server rejects and a failed request (also logged) show the same
                    // toast, and the text stays in the field.
                    ToastUtils.show(this, getString(R.string.comment_failed))
                }
            }, {
                FlipLogger.MAIN.errorThrowable(it)
                ToastUtils.show(this, getString(R.string.comment_failed))
            })
    }

    override fun getScreenName(): String = "comments"

    companion object {
        const val EXTRA_ITEM = "extra_item"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_SHOW_PREVIEW = "extra_show_preview"
        /** Puts the cursor in the reply field. */
        const val EXTRA_COMPOSE = "extra_compose"

        /**
         * No EXTRA_COMPOSE is set here, so the cursor stays out of the field unless the caller
         * adds that extra.
         */
        fun createIntent(context: Context, section: Section?, item: FeedItem, navFrom: String, showPreview: Boolean, filter: UsageEvent.Filter?): Intent =
            Intent(context, CommentsActivity::class.java)
                .putExtra(EXTRA_ITEM, JsonUtils.toJson(item))
                .putExtra(EXTRA_SECTION_ID, section?.remoteId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_SHOW_PREVIEW, showPreview)
                .putExtra("flipboard_filter", filter)
    }
}
