/*
 * Tracks what a new reply targets, either the whole thread of a feed item or one comment in it,
 * and supplies mention suggestions drawn from that feed item's comment authors. replyToThread and
 * replyToComment are the only ways to set the target. searchAuthors reads the stored feed item, so
 * suggestions stay empty until one of them has been called with a feed item.
 */
package app.feed.items

import android.content.Context
import util.ObservableUtils
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SearchResultItem
import app.res.AppStrings
import app.res.DimenRes
import io.reactivex.Observable

class ReplyInputController(val commentInput: FLMentionEditText?) {
    /**
     * Starts in thread mode with no feed item and no comment.
     */
    var replyMode = ReplyMode.REPLY_TO_THREAD
        private set

    init {
        // The thread's authors are offered first for a mention in the reply.
        commentInput?.let { input -> input.localMentions = { searchAuthors(input.context, it) } }
    }

    /**
     * Clears the comment so that an earlier comment target does not linger in thread mode.
     */
    fun replyToThread(feedItem: FeedItem?) {
        this.feedItem = feedItem
        comment = null
        replyMode = ReplyMode.REPLY_TO_THREAD
    }

    fun replyToComment(feedItem: FeedItem, comment: Commentary) {
        this.feedItem = feedItem
        this.comment = comment
        replyMode = ReplyMode.REPLY_TO_COMMENT
    }

    /**
     * Only entries whose type is "comment" can match. Other commentary entries are skipped.
     */
    private fun matchesAuthorName(nameToSearch: String, commentary: Commentary): Boolean {
        return ("comment" == commentary.type
                && ObservableUtils.matchesSearch(commentary.authorDisplayName, nameToSearch, true))
    }

    /**
     * The description is always the reply string. An image URL is set only when the author has an
     * image, picked as a square of the mention avatar size.
     */
    private fun buildAuthorSearchResult(
        context: Context, avatarSize: Int, commentary: Commentary
    ): SearchResultItem {
        val result = SearchResultItem()
        result.userid = commentary.userid
        result.title = commentary.authorDisplayName
        result.feedType = SearchResultItem.FEED_TYPE_PROFILE
        result.description = context.resources.getString(AppStrings.reply)
        val authorImage: Image? = commentary.authorImage
        if (authorImage != null) {
            result.imageURL = authorImage.getBestFitUrl(avatarSize, avatarSize)
        }
        return result
    }

    // The search term starts with the mention trigger character, which is skipped.
    fun searchAuthors(context: Context, searchTerm: String): Observable<SearchResultItem> {
        // If any link in this chain is null, the result is an empty Observable.
        val commentList: MutableList<Commentary>? = feedItem?.commentary?.commentary
        var results: Observable<SearchResultItem>? = null
        if (commentList != null) {
            // Worked example: "@ann" becomes "ann".
            val nameToSearch = searchTerm.substring(1, searchTerm.length)
            val avatarSize = context.resources.getDimensionPixelSize(DimenRes.mention_avatar_size)
            // There is no distinct step, so an author with three matching comments produces three
            // results.
            results = Observable.fromIterable<Commentary>(commentList)
                .filter { commentary -> matchesAuthorName(nameToSearch, commentary) }
                .map { commentary -> buildAuthorSearchResult(context, avatarSize, commentary) }
        }
        if (results == null) {
            results = Observable.empty()
        }
        return results
    }

    /**
     * Changed only by replyToThread and replyToComment.
     */
    var feedItem: FeedItem? = null
        private set
    var comment: Commentary? = null
        private set
}
