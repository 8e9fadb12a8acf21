package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import app.ads.FlipLogger
import app.ads.ViewContextUtils
import app.res.R
import flipboard.gui.ToastUtils
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import json.JsonUtils
import util.observeOnMain
import util.subscribeOnIo

/**
 * The comments on an item, oldest first, and a field that posts a reply to its thread. The item
 * comes in the intent, so a web page's link (an item with only a URL) has comments too.
 */
class CommentsActivity : FlipboardActivity() {

    private lateinit var item: FeedItem
    private var section: Section? = null
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var replyInput: EditText

    /** The id the server keeps the item's commentary under. */
    private val oid: String? get() = item.primaryItem.socialId ?: item.sourceURL

    override fun getReportSection(): Section? = section

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        item = JsonUtils.fromJson(intent.getStringExtra(EXTRA_ITEM), FeedItem::class.java) ?: FeedItem()
        section = FlipboardManager.instance.user.findSection(intent.getStringExtra(EXTRA_SECTION_ID))
        setContentView(R.layout.comments_activity)
        title = item.strippedTitle ?: getString(R.string.comments_button)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        val list = findViewById<ListView>(R.id.comments_list)
        list.adapter = adapter
        list.emptyView = findViewById(R.id.comments_empty)
        replyInput = findViewById(R.id.comments_reply_input)
        findViewById<Button>(R.id.comments_reply_send).setOnClickListener { postReply() }
        if (intent.getBooleanExtra(EXTRA_COMPOSE, false)) replyInput.requestFocus()
        loadComments()
    }

    private fun loadComments() {
        val oid = oid ?: return
        ViewContextUtils.bindTo(FlipboardManager.instance.flapClient.api.getComments(oid), this)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({ result -> showComments(result.items.firstOrNull()?.commentary.orEmpty()) }, { FlipLogger.MAIN.errorThrowable(it) })
    }

    private fun showComments(commentary: List<Commentary>) {
        adapter.clear()
        adapter.addAll(commentary.filter { it.isComment && !it.hidden }.sortedBy { it.dateCreated }
            .map { "${it.authorDisplayName.orEmpty()}: ${it.text.orEmpty()}" })
    }

    private fun postReply() {
        val oid = oid ?: return
        val text = replyInput.text.toString().trim()
        if (text.isEmpty()) return
        ViewContextUtils.bindTo(FlipboardManager.instance.flapClient.api.replyToComment(oid, text, emptyList(), null, false), this)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({
                if (it.success) {
                    replyInput.text.clear()
                    loadComments()
                } else {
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

        fun createIntent(context: Context, section: Section?, item: FeedItem, navFrom: String, showPreview: Boolean, filter: UsageEvent.Filter?): Intent =
            Intent(context, CommentsActivity::class.java)
                .putExtra(EXTRA_ITEM, JsonUtils.toJson(item))
                .putExtra(EXTRA_SECTION_ID, section?.remoteId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_SHOW_PREVIEW, showPreview)
                .putExtra("flipboard_filter", filter)
    }
}
