/*
 * Turns the commentary results of a feed item into flat RecyclerView rows and keeps them in one
 * list. The list is rebuilt by buildRows on every change, followed by a full notifyDataSetChanged.
 * It also handles votes, and taps on the more-comments row and the hidden-comments row. The row
 * classes carry their own ViewType, whose ordinal is the view type, so creating and binding both
 * depend on that mapping.
 */
package app.feed.items

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.comments.HiddenCommentViewHolder
import app.res.R
import app.res.ResourceIds
import flipboard.activities.FlipboardActivity
import flipboard.gui.CommentsView
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.ErrorHandler
import util.observeOnMain
import util.subscribeOnIo
import app.comments.CommentViewHolder as OverflowViewHolder

/**
 * The rows of a comment thread: for each item of the commentary, oldest comment first, its
 * comments (replies indented), a row for comments the server holds beyond those sent, and one row
 * standing for the hidden comments until it is tapped.
 */
class CommentaryAdapter(
    private val commentsView: CommentsView,
    private val context: Context,
    private val section: Section,
    private var item: FeedItem,
    changes: List<CommentaryResult.Item>,
    private val commentaryHandler: ReplyInputController,
    private var commentId: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), CommentViewHolder.VoteListener,
    OverflowViewHolder.OnCommentOverflowClickListener, HiddenCommentViewHolder.OnHiddenCommentOverflowClickListener {

    /**
     * Replaced wholesale by update; never edited in place here.
     */
    private var results: List<CommentaryResult.Item> = changes
    /**
     * Results whose hidden comments the user chose to see. update does not clear this set.
     */
    private val shownHidden = HashSet<CommentaryResult.Item>()
    /**
     * The single source for count, view types and binding; rebuilt by buildRows.
     */
    private var rows: List<CommentListItem> = emptyList()

    /**
     * The rows are built once here, before the first layout.
     */
    init {
        buildRows()
    }

    /**
     * All three values are replaced before the rows are rebuilt.
     */
    fun update(item: FeedItem, changes: List<CommentaryResult.Item>, commentId: String?) {
        this.item = item
        this.commentId = commentId
        results = changes
        buildRows()
        notifyDataSetChanged()
    }

    /** The items' commentary changed in place (a reply posted). */
    fun notifyCommentsChanged() {
        buildRows()
        notifyDataSetChanged()
    }

    /**
     * For each result, in order: first the more-comments row, then the visible comments, then the
     * hidden-comments row.
     */
    private fun buildRows() {
        val list = ArrayList<CommentListItem>()
        for (result in results) {
            // A result without its own item replies to the adapter's item.
            val replyItem = result.item ?: item
            // Only entries that are comments count, ordered by creation date, oldest first.
            val comments = result.commentary.filter { it.isComment }.sortedBy { it.dateCreated }
            // The server's total minus the comments at hand. For example, a commentCount of 12
            // with 5 comments gives an overflow of 7; an equal or smaller total adds no row.
            if (result.commentCount > comments.size) list.add(CommentOverflowItem(result, result.commentCount - comments.size))
            // Hidden comments appear only once their result has been expanded.
            comments.filter { !it.hidden || result in shownHidden }
                .mapTo(list) { CommentReplyItem(it, replyItem, if (it.isResponse) 1 else 0, it) }
            val hidden = comments.filter { it.hidden }
            // Once the result is expanded this row is left out, so the tap in
            // onHiddenOverflowClick removes it.
            if (hidden.isNotEmpty() && result !in shownHidden) list.add(HiddenCommentOverflowItem(result, hidden))
        }
        rows = list
    }

    /** The last comment row of [feedItem]'s thread. */
    fun positionOf(feedItem: FeedItem): Int? =
        rows.indexOfLast { it is CommentReplyItem && it.replyItem === feedItem }.takeIf { it >= 0 }

    /**
     * -1 when there is no comment row.
     */
    fun lastCommentIndex(): Int = rows.indexOfLast { it is CommentReplyItem }

    /**
     * 0 when there is no comment row.
     */
    fun latestCommentDate(): Long = rows.filterIsInstance<CommentReplyItem>().maxOfOrNull { it.displayComment.dateCreated } ?: 0

    override fun getItemCount() = rows.size

    /**
     * The ordinal is mapped back to a ViewType in onCreateViewHolder, so the order of ViewType
     * must stay fixed.
     */
    override fun getItemViewType(position: Int) = rows[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than comment and hidden overflow gets the overflow holder.
        return when (ViewType.values()[viewType]) {
            ViewType.COMMENT -> CommentViewHolder(commentaryHandler, this, inflater.inflate(R.layout.comment_item, parent, false))
            ViewType.HIDDEN_COMMENT_OVERFLOW -> HiddenCommentViewHolder(this, inflater.inflate(ResourceIds.hiddenCommentOverflow, parent, false))
            else -> OverflowViewHolder(this, inflater.inflate(R.layout.comment_overflow, parent, false))
        }
    }

    /**
     * Each holder is cast to match its row's class; this relies on the view type chosen in
     * getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is CommentReplyItem -> (holder as CommentViewHolder).bind(row.displayComment, row.replyItem, row.indentationLevel)
            is HiddenCommentOverflowItem -> (holder as HiddenCommentViewHolder).bind(row)
            is CommentOverflowItem -> (holder as OverflowViewHolder).bind(row.resultItem, row.overflowCount)
            else -> Unit
        }
    }

    /** The whole thread is fetched again, with the comments not sent before. */
    override fun onCommentOverflowClick(holder: OverflowViewHolder?) {
        // The progress bar is shown until the refetched thread replaces the rows.
        holder?.progressBar?.visibility = android.view.View.VISIBLE
        // Asks CommentsView to load the thread again for the current commentId.
        commentsView.loadCommentary(commentId)
    }

    override fun onHiddenOverflowClick(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        // Recording the result makes buildRows show its hidden comments and drop this row.
        shownHidden.add(hiddenCommentOverflow.resultItem)
        notifyCommentsChanged()
    }

    override fun onVoteChanged(context: FlipboardActivity, comment: Commentary?, voteState: Commentary.CommentVote?, analyticsActionMetric: String) {
        // A null comment sends nothing.
        val target = comment ?: return
        // A null vote state is sent as NONE.
        val vote = voteState ?: Commentary.CommentVote.NONE
        // The comment's local vote state changes only after the server reports success. No rows
        // are rebuilt here.
        FlipboardManager.instance.flapClient.api.voteOnItem(target.id, vote.name)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { if (it.success) target.commentVoteState = vote }
            .subscribe(ErrorHandler())
    }
}
