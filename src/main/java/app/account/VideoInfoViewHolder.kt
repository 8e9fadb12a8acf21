/*
 * Shows the info panel for the current video: title, a description that collapses to two lines,
 * publisher avatar and name, and an action bar. bind fills the views from a
 * CurrentVideoInfoMessage and resets to the collapsed state. After layout, it checks whether the
 * description was cut off to decide if the expand toggle is shown. Tapping the toggle flips
 * expanded, which lifts or restores the line limits and rotates the icon.
 */
package app.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import feed.adapter.ItemActionBar
import flipboard.gui.FLMediaView
import flipboard.model.VideoYoutubeItem
import flipboard.service.FlipboardManager
import app.res.AppIntegers
import app.res.ColorRes
import app.res.IdRes
import app.res.ResourceIds
import rx.AuthorTextBuilder
import app.ads.ImageManager
import app.ads.SectionActionHandler
import rx.buildDescription
import util.ObservableUtils

internal class VideoInfoViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler)
    : ItemViewHolder(LayoutInflater.from(parent.context)
        .inflate(ResourceIds.videoInfo, parent, false), null) {

    private val titleView = itemView.findViewById<TextView>(IdRes.videoTitle)
    private val descriptionView = itemView.findViewById<TextView>(IdRes.videoDescription)
    private val expandCollapseContainer = itemView.findViewById<View>(IdRes.descriptionExpandCollapseContainer)
    private val expandCollapseIcon = itemView.findViewById<View>(IdRes.descriptionExpandCollapseIcon)
    private val publisherAvatar = itemView.findViewById<FLMediaView>(IdRes.videoPublisherAvatar)
    private val publisherNameView = itemView.findViewById<TextView>(IdRes.videoPublisherName)
    private val actionBar = ItemActionBar(itemView, actionHandler, true, false)

    /**
     * Every bind resets this to false, so a recycled holder never starts expanded.
     */
    private var expanded: Boolean = false

    init {
        expandCollapseContainer.setOnClickListener { onExpandClicked(it) }
    }

    private fun onExpandClicked(v: View) {
        setExpanded(!expanded)
    }

    private fun updateEllipsisState() {
        descriptionView.layout?.apply {
            val lineCount = lineCount
            val isEllipsizing = lineCount > 0 && getEllipsisCount(lineCount - 1) > 0
            expandCollapseContainer.visibility = if (isEllipsizing) View.VISIBLE else View.GONE
        }
    }

    private fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        if (expanded) {
            titleView.maxLines = Int.MAX_VALUE
            descriptionView.maxLines = Int.MAX_VALUE
            expandCollapseIcon.rotation = 180f
        } else {
            titleView.maxLines = 4
            descriptionView.maxLines = 2
            expandCollapseIcon.rotation = 0f
        }
    }

    override fun bind(item: FeedListItem) {
        // Rows of any other type return early and leave the views unchanged.
        val currentVideoItem = (item as? CurrentVideoInfoMessage)?.videoItem ?: return
        actionBar.bind(currentVideoItem)
        itemView.context.apply context@{
            val currentVideoTitle = currentVideoItem.title
            titleView.text = currentVideoTitle
            expandCollapseContainer.visibility = View.GONE
            // A description equal to the title counts as missing; since apply runs on the nullable
            // result, setTextOrGone then receives null.
            currentVideoItem.description.takeIf { it != currentVideoItem.title }
                    ?.buildDescription(
                    null,
                    color = ObservableUtils.getColor(this, ColorRes.descriptionText),
                    largeFontSize = FlipboardManager.instance.largeFontSize
            )
                    .apply {
                        ObservableUtils.setTextOrGone(descriptionView, this)
                    }
            setExpanded(false)
            // The check is posted so it sees the layout for the new text and the two-line limit.
            descriptionView.post { updateEllipsisState() }
            // Without a section link this block is skipped, and the avatar and publisher name are
            // not touched.
            currentVideoItem.authorSectionLink?.apply {
                if (image != null) {
                    publisherAvatar.visibility = View.VISIBLE
                    ImageManager.createRequestBuilder(this@context)
                            .setValidImage(image)
                            .placeholderRes(AppIntegers.avatarPlaceholder)
                            .noBorder()
                            .intoMediaView(publisherAvatar)
                } else {
                    publisherAvatar.visibility = View.GONE
                }

                // The name is the link title, or else the source domain, cleaned either way; it is
                // null when neither exists.
                val tagName = title?.let { ObservableUtils.cleanText(it) }
                        ?: currentVideoItem.sourceDomain?.let { ObservableUtils.cleanText(it) }
                publisherNameView.text = AuthorTextBuilder.buildAuthorText(this@context,
                        this,
                        tagName,
                        currentVideoItem.legacyItem.itemPrice,
                        ObservableUtils.getColor(this@context, ColorRes.publisherText),
                        FlipboardManager.instance.authorTextStyle,
                        currentVideoItem is VideoYoutubeItem,
                        currentVideoItem.authorDisplayName,
                        actionHandler::openSectionLink
                )
                // Resource 0 clears the start drawable, so the badge shows only when the quality
                // is exactly "high".
                publisherNameView.setCompoundDrawablesWithIntrinsicBounds(
                        if (currentVideoItem.contentQuality == "high") AppIntegers.highQualityBadge else 0, 0, 0, 0)
            }
        }
    }

}
