/*
 * Binds one comment row: the author's avatar and name, the body with section links, a timestamp,
 * an optional service icon, the vote toggles and an actions line made of clickable spans. bind()
 * stores the comment, parent, indentation and feed item, and the click listeners wired in init
 * read those values later. The actions line comes from buildCommentSpannable, and
 * buildVoteSpannable extends it with a vote label. It is rebuilt each time the vote state changes,
 * either on bind or on a toggle click. The reply link passes the target to the shared
 * ReplyInputController. The toggles update themselves and the text locally, then report the new
 * state to VoteListener.
 */
package app.feed.items

import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import util.AppBundleUtils
import util.ColorUtils
import util.ObservableUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.ViewUtils
import flipboard.gui.section.AvatarUtils
import flipboard.gui.section.SectionLinkLauncher
import flipboard.gui.section.SectionLinkOpener
import flipboard.service.Section
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import helpers.CommentPermissions
import app.ads.DurationFormatter
import app.ads.ImageManager
import app.res.AppStrings
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.DimenRes
import app.res.IdRes

internal class CommentViewHolder(
    val commentaryHandler: ReplyInputController,
    private val onVoteListener: VoteListener,
    itemView: View
) : RecyclerView.ViewHolder(
    itemView
) {
    /**
     * Set by bind. The listeners wired in init read it, so a click that arrives before the first
     * bind throws, because the lateinit property is uninitialized.
     */
    lateinit var comment: Commentary

    /**
     * Read only when the reply link is clicked on a row at indentation level 1. In that case the
     * reply goes to this comment instead of the row's own comment.
     */
    private var parentComment: Commentary? = null
    /**
     * Changed only through bind. Besides setting the start padding, level 1 combined with a
     * non-null parent changes where a reply is targeted.
     */
    var indentationLevel = 0
        private set
    /**
     * The feed item handed to ReplyInputController.replyToComment when the reply link is tapped.
     */
    private lateinit var replyItem: FeedItem

    private val avatarImageView by ViewUtils.bindView<ImageView>(this, IdRes.comment_avatar)
    private val usernameTextView by ViewUtils.bindView<TextView>(this, IdRes.comment_username)
    private val commentBodyTextView by ViewUtils.bindView<TextView>(this, IdRes.comment_body)
    private val commentActionsTextView by ViewUtils.bindView<TextView>(this, IdRes.comment_actions_text)
    private val timestampTextView by ViewUtils.bindView<TextView>(this, IdRes.comment_timestamp)
    private val commentResponseHeader by ViewUtils.bindView<FLTextView>(this, IdRes.comment_response_header)
    private val upvoteToggle by ViewUtils.bindView<FLChameleonToggleButton>(this, IdRes.comment_upvote)
    private val downvoteToggle by ViewUtils.bindView<FLChameleonToggleButton>(this, IdRes.comment_downvote)
    private val serviceIconView by ViewUtils.bindView<FLMediaView>(this, IdRes.comment_service_icon)
    private val commentActionsView by ViewUtils.bindView<View>(this, IdRes.comment_actions)
    private val commentRemovingStatusView by ViewUtils.bindView<View>(this, IdRes.comment_removing_status)
    private val commentRemovingProgressView by ViewUtils.bindView<FLBusyView>(this, IdRes.comment_removing_progress)

    private val replyString by ViewUtils.bindString(this, AppStrings.reply)
    /**
     * Bound to the action separator string. It goes between the reply link and the view-more link,
     * and before the vote label.
     */
    private val respondingToText by ViewUtils.bindString(this, AppStrings.comment_action_separator)
    private val viewMoreRepliesText by ViewUtils.bindString(this, AppStrings.view_more_replies)
    private val upvotedCommentText by ViewUtils.bindString(this, AppStrings.upvoted)
    private val downvotedCommentText by ViewUtils.bindString(this, AppStrings.downvoted)

    /**
     * Used as the size of the generated default avatar.
     */
    private val avatarWidthPx by ViewUtils.bindDimen(this, DimenRes.comment_avatar_size)
    private val commentListItemMarginStart by ViewUtils.bindDimen(this, DimenRes.comment_margin_start)
    /**
     * Added once per indentation level on top of the start margin. See computeIndentPadding.
     */
    private val commentListItemMarginIncrement by ViewUtils.bindDimen(this, DimenRes.comment_margin_increment)

    /**
     * Used for color resolution, image requests and the default avatar.
     */
    private val context = itemView.context

    /**
     * Called by the view-more link in the actions line. If it is null, tapping that link does
     * nothing.
     */
    var onViewMoreClick: (() -> Unit)? = null

    /**
     * Worked example: with a start margin of 16 px, an increment of 24 px and level 2, the padding
     * is 16 + 2 * 24 = 64 px. Level 0 gets just the start margin.
     */
    private fun computeIndentPadding(indentCount: Int): Int {
        return commentListItemMarginStart + indentCount * commentListItemMarginIncrement
    }

    /**
     * Builds the actions line. A reply link followed by the separator is added only for comments
     * that are not responses, and only when the user is not read-only. The view-more link is added
     * in every case.
     */
    private fun buildCommentSpannable(): SpannableStringBuilder {
        var builder = SpannableStringBuilder()
        if (!comment.isResponse && !FlipboardManager.instance.user.isReadOnly) {
            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val handler: ReplyInputController = this@CommentViewHolder.commentaryHandler
                    val holder = this@CommentViewHolder
                    // Clears any draft text before the reply target changes.
                    handler.commentInput?.clear()
                    val parent: Commentary? = holder.parentComment
                    // Replying to a nested comment continues its parent's thread and mentions the author
                    if (holder.indentationLevel == 1 && parent != null) {
                        // The mention uses the author's user ID from their section link. If the
                        // author has no such link, null is passed as the ID, along with the
                        // display name.
                        val input = handler.commentInput
                        input?.insertMention(
                            holder.comment.findAuthorSectionLink()?.userID,
                            holder.comment.authorDisplayName
                        )
                        handler.replyToComment(holder.replyItem, parent)
                    } else {
                        // Any other level, and level 1 without a parent, replies to this row's own
                        // comment.
                        handler.replyToComment(holder.replyItem, holder.comment)
                    }
                    // Focus and the soft keyboard are requested only when the controller has an
                    // input view. The reply target above changes either way.
                    val input = handler.commentInput
                    if (input != null) {
                        input.requestFocus()
                        AppBundleUtils.showSoftKeyboard(holder.itemView.context, input, 1)
                    }
                }

                // Replaces the default link look: no underline, and a color resolved from
                // comment_action_link every time the span is drawn.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = ObservableUtils.resolveColor(context, ColorRes.comment_action_link)
                }
            }
            // appendClickableSpan returns a builder, and it replaces the local one, so the
            // separator is appended to the result.
            builder = FLTextUtil.appendClickableSpan(builder, replyString, clickableSpan)
            builder.append(respondingToText)
        }
        // Unlike the reply link, the view-more link is attached to every comment, including
        // responses and read-only sessions.
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onViewMoreClick?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = ObservableUtils.resolveColor(context, ColorRes.comment_action_link)
            }
        }
        return FLTextUtil.appendClickableSpan(builder, viewMoreRepliesText, clickableSpan)
    }

    /**
     * Worked example: UP gives the actions line, then the separator, then the upvoted label in the
     * ads typeface. DOWN uses the downvoted label instead. NONE returns the actions line
     * unchanged.
     */
    private fun buildVoteSpannable(voteState: Commentary.CommentVote): SpannableStringBuilder {
        var builder = buildCommentSpannable()
        if (voteState != Commentary.CommentVote.NONE) {
            builder.append(respondingToText)
            builder = FLTextUtil.appendTypefaceSpan(
                builder,
                if (voteState == Commentary.CommentVote.UP)
                    upvotedCommentText
                else
                    downvotedCommentText,
                FlipboardManager.instance.getAdsTypeface()
            )
        }
        return builder
    }

    fun bind(
        comment: Commentary,
        replyItem: FeedItem,
        indentationLevel: Int,
        parentComment: Commentary? = null
    ) {
        this.comment = comment
        this.parentComment = parentComment
        this.indentationLevel = indentationLevel
        this.replyItem = replyItem
        // Every bind starts outside the removing state, so a recycled holder does not keep a
        // previous row's removing view.
        setRemovingState(false)
        usernameTextView.text = comment.authorDisplayName
        // Only the start padding changes. Top, end and bottom keep the values the view already
        // has.
        itemView.setPaddingRelative(
            computeIndentPadding(indentationLevel), itemView.paddingTop,
            itemView.paddingEnd, itemView.paddingBottom
        )
        val defaultAvatar = AvatarUtils.createDefaultAvatar(
            context,
            comment.authorDisplayName, avatarWidthPx
        )
        // Clearing the image first keeps a recycled row from showing the previous author's avatar
        // while the new request loads.
        avatarImageView.setImageDrawable(null)
        // A null or blank image URL skips the request and shows the generated avatar directly.
        // Otherwise the generated avatar serves as the placeholder.
        if (!comment.authorImage?.image.isNullOrBlank()) {
            ImageManager.createRequestBuilder(context).noBorder()
                .setUrl(comment.authorImage?.image)
                .placeholder(defaultAvatar)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }
        val color = ObservableUtils.resolveColor(context, ColorRes.comment_section_link)
        // Section links in the body are drawn in the comment_section_link color.
        commentBodyTextView.text = FLTextUtil.createSectionLinkText(
            comment.text,
            comment.sectionLinks,
            null,
            null,
            "sectionLink",
            color,
            null
        )
        // Long press is enabled only when the comment can be deleted or removed.
        itemView.isLongClickable = (comment.canDelete || CommentPermissions.canRemove(comment))
        // dateCreated is scaled from seconds to milliseconds, so 90 becomes 90000. The Long factor
        // makes the product a Long.
        val timestamp = DurationFormatter.formatTimestamp(
            context,
            comment.dateCreated * 1000L, true
        )
        timestampTextView.text = timestamp
        // A comment counts as external when it names a service other than "flipboard". A null
        // service counts as not external.
        val isServiceComment: Boolean = comment.service != null && "flipboard" != comment.service
        if (isServiceComment) {
            val iconUrl: String? = FlipboardManager.instance.getConfigService(comment.service).icon
            if (iconUrl != null) {
                ImageManager.createRequestBuilder(context)
                    .setUrl(iconUrl).intoMediaView(serviceIconView)
            }
        }
        serviceIconView.visibility = if (isServiceComment) View.VISIBLE else View.GONE
        // This text is replaced two calls later by updateVoteState, which rebuilds the same line
        // with the vote label added.
        commentActionsTextView.text = buildCommentSpannable()
        // Needed so that taps on the clickable spans in the actions line reach their onClick
        // handlers.
        FLTextUtil.enableLinkClicks(commentActionsTextView)
        applyHiddenAlpha(comment.hidden)
        updateVoteState(comment.commentVoteState)
        commentResponseHeader.visibility = if (comment.isResponse)
            View.VISIBLE
        else
            View.GONE
        // Response comments and read-only users get no vote toggles, which matches the rule for
        // the reply link in buildCommentSpannable.
        val isResponseComment = (comment.isResponse
                || FlipboardManager.instance.user.isReadOnly)
        upvoteToggle.visibility = if (isResponseComment) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (isResponseComment) View.GONE else View.VISIBLE
    }

    /**
     * A hidden comment dims the avatar, timestamp, name and body to 0.4 opacity. The toggles and
     * the actions line keep full opacity.
     */
    private fun applyHiddenAlpha(hidden: Boolean) {
        avatarImageView.alpha = if (hidden) 0.4f else 1.0f
        timestampTextView.alpha = if (hidden) 0.4f else 1.0f
        usernameTextView.alpha = if (hidden) 0.4f else 1.0f
        commentBodyTextView.alpha = if (hidden) 0.4f else 1.0f
    }

    /**
     * At most one toggle ends up checked: UP checks upvote, DOWN checks downvote, and NONE clears
     * both.
     */
    private fun updateVoteState(voteState: Commentary.CommentVote) {
        upvoteToggle.isChecked = voteState == Commentary.CommentVote.UP
        downvoteToggle.isChecked = voteState == Commentary.CommentVote.DOWN
        commentActionsTextView.text = buildVoteSpannable(voteState)
    }

    /**
     * While a removal is in progress, the avatar and name stop taking clicks, and the removing
     * status view replaces the actions row.
     */
    fun setRemovingState(isRemoving: Boolean) {
        avatarImageView.isClickable = !isRemoving
        usernameTextView.isClickable = !isRemoving
        commentRemovingStatusView.visibility = if (isRemoving) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (isRemoving) View.GONE else View.VISIBLE
    }

    /**
     * Receives the new vote state after a local toggle, together with a metric name: "upvote",
     * "cancel_upvote", "downvote" or "cancel_downvote".
     */
    interface VoteListener {
        fun onVoteChanged(
            context: FlipboardActivity,
            comment: Commentary?,
            voteState: Commentary.CommentVote?,
            analyticsActionMetric: String
        )
    }

    /**
     * Tints the busy indicator once per holder. One listener is shared by the avatar and the name,
     * and it opens the author's section.
     */
    init {
        val commentRemovingProgressBar: FLBusyView = commentRemovingProgressView
        val drawable = commentRemovingProgressBar.indeterminateDrawable
        drawable.setColorFilter(ColorUtils.colorFilter(itemView.context, BackgroundResources.busy_indicator))
        // Reads comment when the click happens, so it always follows the most recent bind. Authors
        // without a section link do nothing.
        val avatarListener = View.OnClickListener { v ->
            val link = comment.findAuthorSectionLink()
            if (link != null) {
                val sectionLinkFactory: SectionLinkLauncher =
                    SectionLinkOpener.forSection(Section(link))
                sectionLinkFactory.open(itemView.context, "social_card")
            }
        }
        usernameTextView.setOnClickListener(avatarListener)
        avatarImageView.setOnClickListener(avatarListener)
        upvoteToggle.setOnClickListener {
            // The vote handlers do nothing unless a FlipboardActivity is found from the view's
            // context.
            val activity = AppBundleUtils.findActivityContext(itemView.context) as? FlipboardActivity
            if (activity != null) {
                if (CommentPermissions.canVote(comment)) {
                    // Downvote is cleared first, so at most one toggle stays checked. Flipping
                    // upvote means checked leads to UP and unchecked leads to NONE.
                    downvoteToggle.isChecked = false
                    upvoteToggle.isChecked = !upvoteToggle.isChecked
                    val updatedVoteState: Commentary.CommentVote =
                        if (upvoteToggle.isChecked)
                            Commentary.CommentVote.UP
                        else
                            Commentary.CommentVote.NONE
                    // The actions line is updated right away, before the listener is told about
                    // the change.
                    commentActionsTextView.text = buildVoteSpannable(updatedVoteState)
                    onVoteListener.onVoteChanged(
                        activity, comment,
                        updatedVoteState,
                        if (upvoteToggle.isChecked)
                            "upvote"
                        else
                            "cancel_upvote"
                    )
                } else {
                    // Users who may not vote are shown sign-in, and neither toggle changes.
                    CommentPermissions.showSignIn(activity)
                }
            }
        }
        downvoteToggle.setOnClickListener {
            val activity: FlipboardActivity? =
                AppBundleUtils.findActivityContext(itemView.context) as? FlipboardActivity
            if (activity != null) {
                if (CommentPermissions.canVote(comment)) {
                    // Mirror of the upvote handler: upvote is cleared, downvote is flipped, and
                    // the state is DOWN or NONE.
                    upvoteToggle.setChecked(false)
                    downvoteToggle.setChecked(!downvoteToggle.isChecked)
                    val updatedVoteState =
                        if (downvoteToggle.isChecked)
                            Commentary.CommentVote.DOWN
                        else
                            Commentary.CommentVote.NONE
                    commentActionsTextView.setText(buildVoteSpannable(updatedVoteState))
                    onVoteListener.onVoteChanged(
                        activity, comment,
                        updatedVoteState,
                        if (downvoteToggle.isChecked)
                            "downvote"
                        else
                            "cancel_downvote"
                    )
                } else {
                    CommentPermissions.showSignIn(activity)
                }
            }
        }
    }

    companion object
}
