/*
 * Shows a feed item that links to a section: a tile image, a title, an optional byline, an
 * optional section description, a follow button and an action bar. bind fills these views from the
 * item. The follow button gets the user's section for the item's detail link, and the ad's metric
 * values are added when the item carries an ad. onFinishInflate sets the follow source and hides
 * the button for users with following disabled. applyTopOffset and setIsFullBleed both overwrite
 * the content container's padding, so whichever runs last decides it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ViewUtils
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads.ImageManager
import app.res.AppStrings
import app.res.DimenRes
import app.res.IdRes
import util.StringFormatter
import flipboard.model.getSection
import flipboard.model.getTitle
import flipboard.model.getAuthorDisplayName
import flipboard.model.getDetailSectionLink
import flipboard.model.getFlintAd
import flipboard.model.getMetricValues
import flipboard.service.getInstance
import flipboard.service.getUser
import flipboard.service.isFollowingDisabled
import flipboard.service.setMetricValues
import flipboard.service.getFeedId
import flipboard.service.isFullBleedPaddingEnabled
import flipboard.service.getSectionByLink

internal class SectionLinkItemView : FrameLayout, ChildItemView {
    /**
     * Each view is looked up by id under this view, so the layout must contain all seven ids.
     */
    private val image: FLMediaView by ViewUtils.bindView(this, IdRes.section_link_image)
    private val name: FLTextView by ViewUtils.bindView(this, IdRes.section_link_name)
    private val author: FLTextView by ViewUtils.bindView(this, IdRes.section_link_author)
    private val description: FLTextView by ViewUtils.bindView(this, IdRes.section_link_description)
    private val followButton: FollowButton by ViewUtils.bindView(this, IdRes.follow_button)
    private val itemActionBar: ItemActionBar by ViewUtils.bindView(this, IdRes.item_action_bar)
    private val contentContainer: ViewGroup by ViewUtils.bindView(this, IdRes.section_link_content_container)

    private lateinit var boundItem: FeedItem

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Only index 0 maps to a view, the visible flip button; any other index gives null.
     */
    fun getActionView(actionIndex: Int): View? {
        return when (actionIndex) {
            0 -> itemActionBar.getVisibleFlipButton(actionIndex)
            else -> null
        }
    }

    /**
     * For indexes other than 0 the listener is silently dropped.
     */
    override fun setActionClickListener(actionIndex: Int, onClickListener: OnClickListener) {
        getActionView(actionIndex)?.setOnClickListener(onClickListener)
    }

    /**
     * Replaces all padding with just the top offset, zeroing left, right and bottom; true means
     * the offset was applied.
     */
    override fun applyTopOffset(offset: Int): Boolean {
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun bind(currentSection: Section?, sectionForLaunchingDetail: Section, item: FeedItem) {
        boundItem = item
        val context = context

        // When the item has no section, null is passed as the image source.
        ImageManager.createRequestBuilder(context)
            .load(item.getSection()?.tileImage)
            .into(image)

        name.setText(item.getTitle())

        author.apply {
            // With no author name the byline is hidden, so it takes no space in the layout.
            if (item.getAuthorDisplayName() != null) {
                setText(
                    StringFormatter.format(
                        resources.getString(AppStrings.author_byline_format),
                        item.getAuthorDisplayName()
                    )
                )
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        val detailSectionLink = item.getDetailSectionLink()
        val section = item.getSection()
        // The description comes from the item's own section, not from the section found by the
        // detail link below.
        val sectionDescription: String? = section?.description
        description.apply {
            if (sectionDescription != null) {
                setText(sectionDescription)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        followButton.setButtonCentered(true)
        followButton.setInverted(true)

        // The follow button acts on the user's section for the detail link, which can differ from
        // item.getSection().
        val sectionByLink = FlipboardManager.getInstance().getUser().getSectionByLink(detailSectionLink)
        val ad = item.getFlintAd()
        // Metric values are written onto that section only when an ad is present; otherwise the
        // section keeps its existing values.
        if (ad != null) {
            sectionByLink.setMetricValues(ad.getMetricValues())
        }
        followButton.section = sectionByLink
        followButton.ad = ad
        // The feed id comes from the launching section, not from the linked section.
        followButton.feedId = sectionForLaunchingDetail.getFeedId()

        itemActionBar.bind(sectionForLaunchingDetail, item)
        itemActionBar.setInverted(true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        // Decided once at inflation; bind does not check this setting again.
        followButton.visibility = if (!FlipboardManager.getInstance().getUser().isFollowingDisabled()) View.VISIBLE else View.GONE
    }
    override fun getItem(): FeedItem = boundItem
    override val view: View get() {
        return this
    }
    override fun supportsFullBleed(): Boolean {
        return true
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // The top padding is full_bleed_top_padding only when both the argument and the manager
        // setting are true; otherwise it is 0, which also clears any earlier applyTopOffset.
        val topPadding =
            if (isFullBleed && FlipboardManager.getInstance().isFullBleedPaddingEnabled()) resources.getDimensionPixelSize(DimenRes.full_bleed_top_padding) else 0
        contentContainer.setPadding(0, topPadding, 0, 0)
    }
}
