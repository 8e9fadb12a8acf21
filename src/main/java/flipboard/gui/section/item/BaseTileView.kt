/*
 * Fills a tile from a feed item: its title, author or source domain, subtitle and image. Empty
 * subtitle lines are hidden, and a tap opens the item. Subclasses must assign the four lateinit
 * views before bind runs, or it throws.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import app.ads.FeedItemActions
import app.ads.ImageManager
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.ObservableUtils

/**
 * A tile of a horizontal list of items: the item's picture, its title and two lines under it (its
 * author or source, and its subtitle); a tap opens the item. Each kind of tile inflates its own
 * layout and finds these views in it.
 */
abstract class BaseTileView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleRes) {
    protected lateinit var imageView: FLMediaView
    protected lateinit var titleView: TextView
    protected lateinit var primarySubTitleView: TextView
    protected lateinit var secondarySubTitleView: TextView

    fun bind(item: FeedItem) {
        titleView.text = item.strippedTitle
        // The author name wins; the source domain is used only when there is no author.
        ObservableUtils.setTextOrGone(primarySubTitleView, item.authorDisplayName ?: item.sourceDomain)
        ObservableUtils.setTextOrGone(secondarySubTitleView, item.subtitle)
        // Clearing first keeps a recycled tile from showing the last item's image when the new
        // item has none.
        imageView.clear()
        item.availableImage?.let { ImageManager.createRequestBuilder(context).setImage(it).centerCrop().intoMediaView(imageView) }
        setOnClickListener {
            // The tile's item opens in the section it came from, else in the module's.
            val sectionId = item.sectionID ?: item.parentGroup?.sectionID ?: Section.COVER_STORIES_ID
            FeedItemActions.openItem(item, FlipboardManager.instance.user.getSectionById(sectionId), context, "discovery_module", false)
        }
    }
}
