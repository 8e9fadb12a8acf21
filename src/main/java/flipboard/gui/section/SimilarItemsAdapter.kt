/*
 * Feeds a fixed list of items to a recycler view as tiles. Each holder wraps a new tile sized from
 * a dimension resource. Binding fills the tile and sets a tap that opens the item in the adapter's
 * section.
 */
package flipboard.gui.section

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads.FeedItemActions
import app.res.DimenRes
import flipboard.gui.section.item.FeedTileView
import flipboard.model.FeedItem
import flipboard.service.Section

/** The stories like an item, as tiles in a list under it; a tap opens the story in [section]. */
class SimilarItemsAdapter(private val context: Context, private val section: Section, private val items: List<FeedItem>) :
    RecyclerView.Adapter<SimilarItemsAdapter.TileViewHolder>() {

    class TileViewHolder(val tile: FeedTileView) : RecyclerView.ViewHolder(tile)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        val width = context.resources.getDimensionPixelSize(DimenRes.discovery_module_tile_width)
        // The width is used for both sides, so the tiles are square.
        return TileViewHolder(FeedTileView(context).apply { layoutParams = RecyclerView.LayoutParams(width, width) })
    }

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        val item = items[position]
        holder.tile.bind(item)
        // The listener is set again on every bind, so a recycled tile opens the item it now shows.
        holder.tile.setOnClickListener { FeedItemActions.openItem(item, section, context, "similar_items", false) }
    }
}
