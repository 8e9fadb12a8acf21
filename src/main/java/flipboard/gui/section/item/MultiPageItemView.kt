/*
 * Shows one page of a multi-page story as white, shadowed text at the bottom of a full-size frame.
 * The owner sets index before bind, because bind picks the title or the text from it, and calls
 * setHeightRange to keep the text below the header. When the carousel makes a page inactive its
 * text dims to 60% opacity.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.section.CarouselPageView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * One page of a storyboard's story that takes several pages ([FeedItem.multiPageSpan]), over the
 * story's picture panning behind: its title on the first page, its text on the others.
 */
class MultiPageItemView(context: Context) : FrameLayout(context), ChildItemView, CarouselPageView {
    private val textView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt())
        setTextColor(0xFFFFFFFF.toInt())
        gravity = Gravity.BOTTOM
    }
    private lateinit var feedItem: FeedItem

    /** The page of the story this view shows, from 0. */
    var index = 0

    init {
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override val view: View get() = this

    override fun getItem(): FeedItem = feedItem

    override fun bind(oldSection: Section?, section: Section?, item: FeedItem?) {
        // A null item leaves the view as it was; getItem before the first non-null bind throws,
        // since feedItem is lateinit.
        feedItem = item ?: return
        textView.text = if (index == 0) item.strippedTitle else item.strippedExcerptText ?: item.plainText
    }

    /** The text lies in the [height] pixels under [top], the carousel's header. */
    fun setHeightRange(top: Int, height: Int) {
        // 16 dp in pixels: at density 2, 32 on each side, so top 100 gives a top padding of 132.
        val padding = (16 * resources.displayMetrics.density).toInt()
        textView.setPadding(padding, top + padding, padding, padding)
        // Example: top 100 and height 400 give a max height of 500; a negative sum is clamped to
        // 0.
        textView.maxHeight = (top + height).coerceAtLeast(0)
    }

    override fun setCarouselPageActive(active: Boolean) {
        textView.alpha = if (active) 1f else 0.6f
    }
}
