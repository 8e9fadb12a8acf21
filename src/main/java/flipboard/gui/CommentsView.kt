/*
 * Shows a feed item's comments in a vertical list, with an optional preview of the item above
 * them. loadItem stores the section, primary item and reply controller, registers this view as the
 * item's commentary observer and picks a config service. It then calls refresh, which installs an
 * empty adapter on first use and fetches commentary off the main thread, filling or updating the
 * adapter on the main thread. Later commentary changes arrive through onCommentaryChanged, which
 * may also scroll to a new reply. loadItem must run before refresh, loadCommentary or detaching,
 * since those read lateinit fields it sets.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.items.CommentaryAdapter
import app.feed.items.ReplyInputController
import app.res.IdRes
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import reactive.SimpleObserver as ObserverAdapter
import util.bindTo
import util.ObservableUtils

class CommentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {
    val commentaryRecyclerView: RecyclerView by bindView(this, IdRes.comments_recycler_view)
    val loadingIndicator: FLBusyView by bindView(this, IdRes.comments_loading_indicator)
    val preview: SocialItemPreview by bindView(this, IdRes.comments_preview)

    private lateinit var item: FeedItem
    private lateinit var section: Section
    private var adapter: CommentaryAdapter? = null
    private var config: ConfigService? = null
    private var scrollPending = false
    /**
     * Chosen once at construction; in edit mode the check short-circuits, so FlipboardManager is
     * never touched there.
     */
    private val layoutManager: LinearLayoutManager = if (isInEditMode || !FlipboardManager.instance.needsFixedLayoutManager()) {
        LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false)
    } else {
        FixedLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false)
    }

    private lateinit var commentaryHandler: ReplyInputController

    fun setPreviewClickListener(listener: OnClickListener) {
        preview.setOnClickListener(listener)
    }

    fun loadItem(section: Section, item: FeedItem, commentId: String?, commentaryHandler: ReplyInputController, showPreview: Boolean) {
        this.section = section
        // The list works on the primary item, while the preview and the isStatus check use the
        // item passed in.
        this.item = item.primaryItem
        this.commentaryHandler = commentaryHandler
        this.item.addObserver(this)
        config = when {
            // Only items with social context or Google Reader items use their own service's
            // config; all others use the "flipboard" config, whose newestCommentsFirst sets the
            // sort order.
            this.item.hasSocialContext() || this.item.isGoogleReaderItem -> FlipboardManager.instance.getConfigService(this.item.service)
            else -> FlipboardManager.instance.getConfigService("flipboard")
        }
        if (showPreview && !item.isStatus) {
            preview.visibility = View.VISIBLE
            preview.setItem(item)
        } else {
            preview.visibility = View.GONE
        }
        refresh(false, commentId)
    }


    private fun commentaryOf(item: FeedItem) = Observable.fromIterable(item.commentary.commentary)
    private fun isNewerComment(l: Long, commentary: Commentary) = commentary.isComment && commentary.dateCreated > l
    /**
     * Maps the date difference to -1, 0 or 1. With dates 100 and 50 and newestCommentsFirst off,
     * 50 gives (true).compareTo(false) = 1, so older comes first; with it on, -50 gives -1.
     */
    private fun compareCommentsByDate(commentary: Commentary, commentary1: Commentary) =
            (commentary.dateCreated - commentary1.dateCreated).let { if (config?.newestCommentsFirst == true) -it else it }
                    .let { (it > 0).compareTo(it < 0) }

    private fun scrollToPendingItem(adapter: CommentaryAdapter, list: List<Commentary>) {
        if (scrollPending) {
            // if we added a new item we now have to find the adapter position for it
            val feedItem: FeedItem? = commentaryHandler.feedItem
            // Targets the replied-to item if the controller has one; otherwise one past the last
            // comment, where a negative index becomes 0, giving position 1.
            val scrollPosition = feedItem?.let { adapter.positionOf(it) } ?: (adapter.lastCommentIndex().coerceAtLeast(0) + 1)
            commentaryRecyclerView.smoothScrollToPosition(scrollPosition)
            // Cleared so refresh(true, ...) yields at most one scroll.
            scrollPending = false
        }
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Changes that arrive before any adapter exists are dropped.
        val adapter = this.adapter ?: return
        val list = ArrayList<FeedItem>()
        list.add(item)
        // Cross posts are included so their comments are checked as well.
        item.crossPosts?.let { list.addAll(it) }

        // Captured before the async chain; only comments created after this date pass the filter.
        val latestAvailableCommentDateInAdapter = adapter.latestCommentDate()

        // toSortedList emits a single list, even when empty, so the pending-scroll check runs once
        // per change.
        ObservableUtils.subscribeOnIo(Observable.fromIterable(list))
                .flatMap(::commentaryOf)
                .filter { isNewerComment(latestAvailableCommentDateInAdapter, it) }
                .toSortedList(::compareCommentsByDate).toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { scrollToPendingItem(adapter, it) }
                .doFinally { loadingIndicator.visibility = View.GONE }
                .bindTo(this)
                .subscribe(ObserverAdapter())

        // Called right after subscribing, not from the chain.
        adapter.notifyCommentsChanged()
    }

    override fun onDetachedFromWindow() {
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Set here because the bound child views only exist once inflation has finished.
        commentaryRecyclerView.layoutManager = layoutManager
    }

    fun loadCommentary(commentId: String?) {
        val fetcher = FlipboardManager.instance.socialCardFetcher
        // Fetches commentary for this one item; results are filtered on the io thread before
        // reaching the adapter.
        arrayOf(item)
                .let(fetcher::fetchCommentary)
                .subscribeOn(Schedulers.io())
                .map(::filterValidItems)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(::showLoadingIndicator)
                .doOnNext { updateAdapter(commentId, it) }
                .doOnError(::hideLoadingIndicatorOnError)
                .subscribe(ObserverAdapter())
    }

    // Keeps the first entry and every later entry that has both an item and its commentary
    private fun filterValidItems(list: List<CommentaryResult.Item>) =
            list.filterIndexed { index: Int, item: CommentaryResult.Item -> index == 0 || (item.item != null && item.commentary != null) }

    private fun showLoadingIndicator(disposable: Disposable) {
        loadingIndicator.visibility = View.VISIBLE
    }

    private fun updateAdapter(commentId: String?, changes: List<CommentaryResult.Item>) {
        loadingIndicator.visibility = View.GONE
        // Builds the adapter if none exists; otherwise updates it in place with the new results
        // and comment id.
        adapter.let { ad ->
            when (ad) {
                null -> adapter = CommentaryAdapter(
                        this, context,
                        section,
                        item,
                        changes, commentaryHandler,
                        commentId)
                else -> {
                    ad.update(item, changes, commentId)
                }
            }
        }
        commentaryRecyclerView.adapter = adapter
    }

    private fun hideLoadingIndicatorOnError(e: Throwable) {
        loadingIndicator.visibility = View.GONE
    }

    fun refresh(scrollToLastItem: Boolean, initialCommentId: String?) {
        // Only the first refresh installs an empty adapter, so the list exists before the fetch
        // returns.
        if (commentaryRecyclerView.adapter == null) {
            adapter = CommentaryAdapter(this, getContext(), section, item, emptyList(), commentaryHandler, initialCommentId)
            commentaryRecyclerView.adapter = adapter
        }
        // Stored, not acted on; the next onCommentaryChanged consumes it in scrollToPendingItem.
        scrollPending = scrollToLastItem
        loadCommentary(initialCommentId)
    }

    /**
     * Holds a comment's text together with its social card item and the optional item it replies
     * to; commentCache is one slot shared by every instance.
     */
    class CachedComment(val socialCardItem: FeedItem, val comment: CharSequence, val itemReplyingTo: FeedItem?)

    companion object {
        @JvmStatic
        var commentCache: CachedComment? = null
    }
}
