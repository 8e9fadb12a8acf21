/*
 * Shows a video feed item as a card, with the constructor inflating the layout and looking up its
 * child views once. bind then fills those views from the item and section: the first available
 * image, the stripped title, an attribution line, a formatted duration, and a click handler on the
 * overflow button that opens the item's detail menu.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import extensions.bindText
import extensions.getColor
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.ItemAttribution
import flipboard.gui.section.ItemDetailNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import app.res.R
import flipboard.model.getAvailableImage
import flipboard.model.getStrippedTitle
import flipboard.model.getDuration

internal class VideoItemView(context: Context) : ConstraintLayout(context), ChildItemView {
    override val view: VideoItemView
        get() = this
    override val isSelectable: Boolean
        get() = false

    /**
     * Set by bind only when both section and item are non-null; getItem before that throws.
     */
    private lateinit var videoItem: FeedItem

    private val rootView: View
    private val mediaView: FLMediaViewGroup
    private val titleView: TextView
    private val publisherView: TextView
    private val durationView: TextView
    private val overflowMenuView: ImageView

    init {
        // Inflating with this view as root attaches the layout and returns this same view, so
        // rootView is the VideoItemView itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.item_video, this)
        mediaView = findViewById(R.id.item_video_media)
        titleView = findViewById(R.id.item_video_title)
        publisherView = findViewById(R.id.item_video_publisher_attribution)
        durationView = findViewById(R.id.item_video_playback_duration)
        overflowMenuView = findViewById(R.id.item_video_overflow_menu)
    }

    override fun setClickListener(position: Int, clickListener: View.OnClickListener) {
        // no-op
    }

    /**
     * Changes this view's own top margin, which requires the parent to give it MarginLayoutParams;
     * any other type makes the cast throw.
     */
    override fun setTopMargin(offset: Int): Boolean {
        val layoutParams = rootView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = offset
        return true
    }

    override fun getItem(): FeedItem {
        return videoItem
    }

    override fun bind(oldSection: Section?, section: Section?, item: FeedItem?) {
        // Attribution and the overflow menu need both values, so if either is null the view keeps
        // its previous content.
        if (section == null || item == null) return
        videoItem = item

        // image
        item.getAvailableImage()?.let { image ->
            mediaView.setImages(listOf(image), null, null)
        }

        // title
        titleView.bindText(videoItem.getStrippedTitle())

        // publisher name
        val attribution = ItemAttribution.buildAttribution(
                context,
                section,
                item,
                getColor(context, R.attr.textSecondary),
                addPrefix = true,
                useDetailItemName = true,
                includeDuration = true
        )
        publisherView.bindText(attribution)

        // duration
        durationView.bindText(videoItem.getDuration().takeIf { it > 0 }?.let {
            DateUtils.formatElapsedTime(it)
        })

        // overflow
        overflowMenuView.setOnClickListener { onOverflowClicked(item, section, it) }
    }

    /**
     * The context is cast to FlipboardActivity, so a view created with any other context throws
     * ClassCastException on this click.
     */
    private fun onOverflowClicked(item: FeedItem, section: Section, view: View) {
        val activity = context as FlipboardActivity
        ItemDetailNavigator.showItemOverflowMenu(activity, this.view, item, section, null, null, extraShowCommentsClick = true, extraShowToolbar = true, extraLogNavFrom = true, extraFromLongPress = false)
    }
}
