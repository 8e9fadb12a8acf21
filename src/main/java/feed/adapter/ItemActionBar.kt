/*
 * Wires one feed item's action buttons to the row view. The constructor looks up the four buttons
 * in itemView and tints three of them once, and bind is then called for each item to set
 * visibility and click handlers that forward to actionHandler. The like button is left out of the
 * constructor's tint because its colour changes per item, so updateLikeState sets it instead.
 */
package feed.adapter

import android.view.View
import android.widget.ImageView
import app.ads.SectionActionHandler
import app.res.R
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import util.ColorUtils

/**
 * The action row of an item inside a list row ([itemView]): like, comment, flip and more, each handed to
 * [actionHandler]. [inverted] colours the buttons for a dark background; [showOverflow] shows the more button.
 */
class ItemActionBar(
    private val itemView: View,
    private val actionHandler: SectionActionHandler,
    private val inverted: Boolean,
    private val showOverflow: Boolean
) {
    private val likeButton: ImageView = itemView.findViewById(R.id.video_info_like)
    private val commentButton: ImageView = itemView.findViewById(R.id.video_info_comment)
    private val flipButton: ImageView = itemView.findViewById(R.id.video_info_flip)
    private val moreButton: ImageView = itemView.findViewById(R.id.video_info_more)

    /**
     * Chosen once for each bar, so a bar keeps the colours of the inverted flag it was built with.
     */
    private val buttonColor = ColorUtils.getColor(itemView.context, if (inverted) R.color.text_inverted else R.color.video_description_text)

    init {
        listOf(commentButton, flipButton, moreButton).forEach { it.setColorFilter(buttonColor) }
    }

    fun bind(item: ValidItem<FeedItem>) {
        val feedItem = item.legacyItem
        val itemForLikes = feedItem.itemForFlipboardLike
        // Like needs a target and a signed-in user; a liked item shows its button in the link colour.
        likeButton.visibility = if (itemForLikes != null && FlipboardManager.instance.isLoggedIn) View.VISIBLE else View.GONE
        updateLikeState(itemForLikes)
        likeButton.setOnClickListener {
            if (itemForLikes != null) {
                actionHandler.likeItem(feedItem, itemForLikes, itemView)
                // isLiked is read again after the handler call, so the button's selected state and
                // tint follow whatever the item holds at that moment.
                updateLikeState(itemForLikes)
            }
        }
        commentButton.setOnClickListener { actionHandler.openFeedItemDetail(feedItem) }
        flipButton.setOnClickListener { actionHandler.showItemActions(feedItem, itemView) }
        moreButton.visibility = if (showOverflow) View.VISIBLE else View.GONE
        moreButton.setOnClickListener { actionHandler.showOverflowMenu(feedItem, moreButton, itemView, false, false, false) }
    }

    private fun updateLikeState(itemForLikes: FeedItem?) {
        // A null target and a null isLiked both count as not liked.
        likeButton.isSelected = itemForLikes?.isLiked == true
        likeButton.setColorFilter(if (likeButton.isSelected) ColorUtils.getColor(itemView.context, R.color.video_publisher_text) else buttonColor)
    }
}
