/*
 * Inflates the tile layout into this view and assigns the inherited image, title and two subtitle
 * fields from it when the view is constructed.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.gui.FLMediaView
import app.res.IdRes
import app.res.ResourceIds

class FeedTileView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0
) : BaseTileView(context, attrs, defStyleRes) {

    init {
        inflate(context, ResourceIds.feed_tile_view, this)
        // Each lookup is cast without a null check, so the layout must hold all four ids with
        // these view types or construction throws.
        imageView = findViewById<View>(IdRes.tile_image_view) as FLMediaView
        titleView = findViewById<View>(IdRes.tile_title_view) as TextView
        primarySubTitleView = findViewById<View>(IdRes.tile_primary_subtitle_view) as TextView
        secondarySubTitleView = findViewById<View>(IdRes.tile_secondary_subtitle_view) as TextView
    }
}
