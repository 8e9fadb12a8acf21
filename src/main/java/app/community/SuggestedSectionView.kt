/*
 * Custom row for a suggested section: title and follower subtitle stacked on the left, follow
 * button at the top right. onMeasure measures the button first so its width can be kept free when
 * the texts are measured. bind fills the texts, and only when the user's section lookup by link
 * finds a section does it set up the follow button and the row click.
 */
package app.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds
import flipboard.gui.FollowButton
import flipboard.gui.BaseLayout
import flipboard.gui.bindView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import extensions.setTextOrGone
import flipboard.gui.section.SectionUtils
import flipboard.gui.setFrom
import flipboard.gui.setSection
import flipboard.gui.setFeedId
import flipboard.service.feedId

class SuggestedSectionView(context: Context) : BaseLayout(context) {
    /**
     * Set by bind, so an onFollow handler can read which item was followed from the view it
     * receives.
     */
    var item: SectionLinkItem<FeedItem>? = null
    private val titleView by bindView<TextView>(IdRes.suggestedSectionTitle)
    private val subtitleView by bindView<TextView>(IdRes.suggestedSectionSubtitle)
    private val followButton by bindView<FollowButton>(IdRes.suggestedSectionFollowButton)
    /**
     * Receives this view when the follow button is tapped.
     */
    var onFollow: ((SuggestedSectionView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(ResourceIds.suggestedSectionView, this)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        // l, t, r and b are in the parent's coordinates, so the right content edge is the width r
        // - l less the right padding.
        val contentRight = r - l - paddingRight

        val contentTop = paddingTop
        val contentBottom = b - t - paddingBottom

        // The subtitle starts at contentTop plus the value layoutVerticalTop returns for the
        // title.
        val subtitleTop = contentTop + layoutVerticalTop(titleView, contentTop, contentLeft, contentRight, Gravity.LEFT)
        layoutVerticalTop(subtitleView, subtitleTop, contentLeft, contentRight, Gravity.LEFT)
        // The button is anchored to the right content edge and aligned to the top.
        layoutHorizontalEnd(followButton, contentRight, contentTop, contentBottom, Gravity.TOP)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoMargins(followButton, widthMeasureSpec, heightMeasureSpec)
        val buttonWidth = followButton.widthWithMargins

        // buttonWidth is passed as width already used, so the texts are measured in the space left
        // beside the button.
        measureChildWithMargins(titleView, widthMeasureSpec, buttonWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, buttonWidth, heightMeasureSpec, 0)

        var totalHeight = paddingTop + paddingBottom
        // With a 40px title and a 30px subtitle against a 48px button, the content height is 70,
        // plus padding.
        totalHeight += maxOf(
            titleView.heightWithMargins + subtitleView.heightWithMargins,
            followButton.heightWithMargins
        )

        // The width is the spec's size whatever its mode; only the height comes from the children.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight)
    }

    fun bind(sectionLinkItem: SectionLinkItem<FeedItem>, source: Section?) {
        item = sectionLinkItem
        val section = FlipboardManager.instance.user.getSectionByLink(sectionLinkItem.sectionLink)

        titleView.text = sectionLinkItem.title
        val followers = sectionLinkItem.followers
        subtitleView.setTextOrGone(
            when (followers) {
                // Zero or missing followers pass null to setTextOrGone, 1 uses the singular
                // string, and any other count is formatted by SectionUtils.formatCount.
                0, null -> null
                1 -> context.getString(AppStrings.oneFollower)
                else -> context.getString(AppStrings.followersCountFormat, SectionUtils.formatCount(followers))
            }
        )

        // The follow button and row click are set up only when the lookup by link finds a section.
        if (section != null) {
            followButton.setFrom("follow_discovery")
            followButton.setSection(section)
            // The feed id is set only when a source section is given and has one.
            source?.feedId?.let {
                followButton.setFeedId(it)
            }

            followButton.setOnClickListener { onFollow?.invoke(this) }
            setOnClickListener {
                SectionLinkOpener.forSection(section).open(context, "follow_discovery")
            }
        }
    }
}
