/*
 * Shows feed items as fixed-size tiles in a RecyclerView, with DiffUtil working out changes
 * between submitted lists. Each tile is a FeedTileView sized from dimension resources and bound to
 * the item at its position.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.res.DimenRes
import flipboard.model.FeedItem

/** The items of a discovery module, as tiles of [tileType] in a horizontal list. */
class DiscoveryModuleAdapter(private val tileType: AdapterTileType) :
    ListAdapter<FeedItem, DiscoveryModuleAdapter.TileViewHolder>(SAME_ITEM) {

    class TileViewHolder(val tile: FeedTileView) : RecyclerView.ViewHolder(tile)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        val resources = parent.resources
        val width = resources.getDimensionPixelSize(DimenRes.discovery_module_tile_width)
        /**
         * Tall tiles take their own height; every other tile type is square, as high as it is
         * wide.
         */
        val height = if (tileType == AdapterTileType.TALL) resources.getDimensionPixelSize(DimenRes.discovery_module_tall_tile_height) else width
        return TileViewHolder(FeedTileView(parent.context).apply { layoutParams = RecyclerView.LayoutParams(width, height) })
    }

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        holder.tile.bind(getItem(position))
    }

    private companion object {
        val SAME_ITEM = object : DiffUtil.ItemCallback<FeedItem>() {
            // Same object, or a shared non-null id, keeps the row; two items without an id match
            // only by identity.
            override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem) = oldItem === newItem || (oldItem.id != null && oldItem.id == newItem.id)

            // A new object with the same id counts as changed, so its tile is bound again.
            override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem) = oldItem === newItem
        }
    }
}
