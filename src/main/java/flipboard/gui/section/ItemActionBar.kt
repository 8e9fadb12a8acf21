/*
 * Shows a feed item's action row: flip, share, like and more buttons, a social count or reply
 * line, an attribution view and an optional caption with its comment box decoration. bind must run
 * before the buttons do anything; it stores the item and section, which every click handler reads
 * and ignores while null, and it picks the config service that button-state updates wait on. While
 * attached, the view observes the primary item for social-text changes and the like target for
 * button refreshes. Both observers post to the main thread, and onMeasure hides the caption when
 * the given height is too small.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import helpers.ItemActions
import helpers.getActivity
import helpers.updateState
import util.StringFormatter
import util.getColorRes
import util.resolveColor
import flipboard.model.formatLikeOrCommentCount

class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {

    private var configService: ConfigService? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(R.drawable.item_action_bar_background)
    }

    private val flipButton: FLChameleonImageView by bindView(R.id.item_action_bar_flip)

    private val shareButton: FLChameleonImageView by bindView(R.id.item_action_bar_share)

    private val likeButton: FLChameleonImageView by bindView(R.id.item_action_bar_like)

    private val moreButton: FLChameleonImageView by bindView(R.id.item_action_bar_more)

    private val socialTextView: FLTextView by bindView(R.id.item_action_bar_social_text)

    val attribution: ItemActionBarAttribution by bindView(R.id.item_action_bar_attribution)

    private val captionView: FLTextView by bindView(R.id.item_action_bar_caption)

    val commentBoxDecorationView: CommentBoxDecorationView by bindView(R.id.item_action_bar_comment_box_decoration)

    // refreshes the button states when the liked item changes
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            FlipboardManager.instance.postOnMain {
                updateButtonState()
            }
        }
    }

    var section: Section? = null

    private var inverted: Boolean = false

    var item: FeedItem? = null

    private var hasSocialId: Boolean = false

    val showCommentBoxDecoration = false

    /**
     * Only component 0 can yield the flip button, and only while it is not GONE; an INVISIBLE
     * button is still returned.
     */
    fun getVisibleFlipButton(component: Int): View? =
        if (component == 0 && flipButton.visibility != View.GONE) flipButton else null

    /**
     * Any null among item, section and caption clears the click listener, so a caption-less reuse
     * never keeps a stale handler. bind assigns section before calling this, so only a null
     * caption clears it there.
     */
    fun setCaption(item: FeedItem?, itemCaption: String?) {
        captionView.text = itemCaption
        setShowCommentBoxDecoration(itemCaption != null)

        val s = section

        if (item != null && s != null && itemCaption != null) {
            captionView.setOnClickListener {
                ItemActions.openItemFromCaption(item, s, context as FlipboardActivity, "layout_item", false)
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    /**
     * The old item's observers are removed before this.item is replaced, because the removal reads
     * the old reference; reassigning first would leave the old item holding observers.
     */
    fun bind(section: Section, item: FeedItem) {
        if (isAttachedToWindow && hasSocialId) {
            this.item?.primaryItem?.removeObserver(this)
            this.item?.itemForFlipboardLike?.removeObserver(commentaryObserver)
        }
        this.item = item
        this.section = section

        // Items with no social service name fall back to the "flipboard" config. It is set before
        // updateButtonState below, which returns early while configService is null.
        val userid = item.socialServiceName() ?: "flipboard"
        configService = FlipboardManager.instance.getConfigService(userid)
        flipButton.tag = item
        // The like button is shown only when there is a like target and the user is logged in.
        setViewVisible(likeButton, item.itemForFlipboardLike != null && FlipboardManager.instance.isLoggedIn)
        setViewVisible(flipButton, item.canShareLink)
        setViewVisible(shareButton, item.canShareUrl())
        updateButtonState()

        // Computed after the old observers were removed, so the flag checked at removal belongs to
        // the previous item.
        hasSocialId = item.primaryItem.feedItemSocialId != null
            || (item.primaryItem.service == "flipboard" && item.primaryItem.service != null)

        if (hasSocialId) {
            updateSocialText(item.primaryItem)
            if (isAttachedToWindow) {
                item.primaryItem.addObserver(this)
                item.itemForFlipboardLike?.addObserver(commentaryObserver)
            }
        }

        if (item.canReply) {
            socialTextView.visibility = View.VISIBLE
            socialTextView.setOnClickListener {
                // The last argument is true only when the label equals the reply string, which
                // updateSocialText shows when there are no counts and the service is not twitter.
                ItemActions.openItemFromCaption(item, section, context as FlipboardActivity, "layout_item", socialTextView.text == context.getString(R.string.reply))
            }
        } else {
            socialTextView.visibility = View.INVISIBLE
            socialTextView.setOnClickListener(null)
        }

        // Referred-item attribution takes priority over status attribution; an item with neither
        // hides the view entirely.
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = VISIBLE
            attribution.bindReferredItems(section, item)
        } else if (item.isStatus) {
            attribution.visibility = VISIBLE
            attribution.bind(section, item)
        } else {
            attribution.visibility = GONE
        }

        val itemCaption = item.captionText

        setCaption(item, itemCaption)

        likeButton.setOnClickListener { openFlipboardLike() }
        moreButton.setOnClickListener { showMoreMenu() }

        shareButton.setOnClickListener { openItemDetail() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observers are added only when bind found a social id, and onDetachedFromWindow checks
        // the same flag, so every add has a matching remove. If bind runs again while attached,
        // it moves the observers from the old item to the new one.
        if (hasSocialId) {
            item?.let {
                it.primaryItem.addObserver(this)
                updateSocialText(it.primaryItem)
            }
            item?.itemForFlipboardLike?.addObserver(commentaryObserver)
        }
    }

    /**
     * Fires for the primary item, which is separate from the like-target observer that refreshes
     * buttons.
     */
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.postOnMain {
            updateSocialText(item)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (hasSocialId) {
            item?.primaryItem?.removeObserver(this)
            item?.itemForFlipboardLike?.removeObserver(commentaryObserver)
        }
    }

    /**
     * Recomputed on every measure, so this can override the decoration visibility that setCaption
     * chose. For example, at density 2.0 the 400 dp threshold is 800 px, so a 700 px height spec
     * hides the caption and decoration.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredHeightInPixels = View.MeasureSpec.getSize(heightMeasureSpec)
        val intrinsicHeightInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics)
        val setVisibility = measuredHeightInPixels > intrinsicHeightInPixels && captionView.text.isNotEmpty()

        // if view doesn't have enough height, always hide caption (and corresponding decoration)
        captionView.visibility = if (setVisibility) View.VISIBLE else View.GONE
        setShowCommentBoxDecoration(setVisibility)

        // Visibility is set before super.onMeasure so that children are measured with the new GONE
        // or VISIBLE state.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Works only on a change; because inverted starts false, a first call with false does nothing.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted != this.inverted) {
            this.inverted = inverted
            updateButtonState()
            val color = if (this.inverted)
                context.resolveColor(R.color.text_inverted)
            else
                context.getColorRes(R.attr.textDefault)

            socialTextView.setTextColor(color)
            attribution.inverted = this.inverted
            captionView.setTextColor(color)
            captionView.setInverted(inverted)
            commentBoxDecorationView.setInverted(inverted)
        }
    }

    fun setShowCommentBoxDecoration(showCommentBoxDecoration: Boolean) {
        commentBoxDecorationView.visibility = if (showCommentBoxDecoration) View.VISIBLE else View.GONE
    }

    private fun setViewVisible(view: View, show: Boolean) {
        view.visibility = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun showMoreMenu() {
        val section = section
        val item = item
        if (section != null && item != null) {
            ItemDetailNavigator.showItemMenu(
                    getActivity(),
                    moreButton,
                    item,
                    section)
        }
    }

    /**
     * Blank comment and like strings are dropped before joining, so the separator appears only
     * when both counts produced text. If both are empty, the line falls back to the reply label.
     */
    private fun updateSocialText(item: FeedItem) {
        val commentary = item.commentary

        val compoundText = listOf(formatLikeOrCommentCount(resources, commentary.getCountForType("comments"), R.string.comment_count_one, R.string.comment_count_other),
                formatLikeOrCommentCount(resources, commentary.getCountForType("likes"), R.string.like_count_one, R.string.like_count_other))
            .filter { !it.isNullOrEmpty() }
            .joinToString(context.resources.getString(R.string.inline_activity_separator))

        // Only twitter items get the formatted service label, built from the capitalized service
        // name; every other service shows the plain reply string.
        val replyTo = if ("twitter" == item.socialServiceName()) {
            StringFormatter.format(context.getString(R.string.twitter_social_text), item.socialServiceName()?.capitalize())
        } else {
            context.getString(R.string.reply)
        }

        socialTextView.text = if (compoundText.isBlank()) replyTo else compoundText

    }


    /**
     * Until bind sets configService, this leaves every button unstyled. The like button's state is
     * only set when a like target exists; the other buttons are always drawn as not selected.
     */
    private fun updateButtonState() {
        if (configService == null) {
            return
        }

        val likeItem = item?.itemForFlipboardLike
        if (likeItem != null) {
            updateState(likeButton, inverted, likeItem.isLiked)
        }

        updateState(flipButton, inverted, false)
        updateState(moreButton, inverted, false)
        updateState(shareButton, inverted, false)
    }

    /**
     * Although named for detail, this opens the share sheet. The cast assumes the view's context
     * is a FlipboardActivity and throws otherwise.
     */
    private fun openItemDetail() {
        val activity = context as FlipboardActivity
        val item: FeedItem = item ?: return
        val section: Section = section ?: return

        ItemActions.openShareSheet(activity, section, item, "layout")
    }

    /**
     * The toggle needs the item, section and like target together; a missing one makes the click
     * do nothing. This view is passed along with the item and like target.
     */
    private fun openFlipboardLike() {
        val activity = context as FlipboardActivity
        val item = item
        val section = section
        val likeItem = item?.itemForFlipboardLike
        if (item != null && section != null && likeItem != null) {
            ItemActions.toggleLike(activity, section, item, likeItem, "layout", this)
        }
    }
}
