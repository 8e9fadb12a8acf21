/*
 * Shows a magazine as a FeedTileView. create sizes the tile for a horizontal row or a vertical
 * list, and bind fills it from a FeedItem and sets a tap that opens the magazine's section link.
 */
package feed.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.DimenRes
import flipboard.gui.section.SectionLinkOpener
import flipboard.gui.section.item.FeedTileView
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/** A magazine in a list of magazines: its cover and title as a tile; a tap opens the magazine. */
class MagazineViewHolder private constructor(private val section: Section, private val tile: FeedTileView) : RecyclerView.ViewHolder(tile) {

    /** [usageType] names the list in the usage of the tap; [isFromList] tells a list of magazines from a row of them. */
    fun bind(item: FeedItem, usageType: String, isFromList: Boolean) {
        tile.bind(item)
        // Prefers the item's own section, copied into a new link with its remote id, feed type and
        // title, and falls back to the item's detail link. If neither exists, or the conversion
        // yields null, the tap does nothing.
        val link = (item.section?.let { flipboard.model.FeedSectionLink().apply { remoteid = it.remoteid; feedType = it.feedType; title = it.title } }
            ?: item.detailSectionLink)?.toValidSectionLink()
        tile.setOnClickListener { view -> link?.let { SectionLinkOpener.fromSectionLink(it).open(view.context, usageType) } }
    }

    companion object {
        fun create(section: Section, parent: ViewGroup, isHorizontalList: Boolean): MagazineViewHolder {
            val width = parent.resources.getDimensionPixelSize(DimenRes.discovery_module_tile_width)
            val tile = FeedTileView(parent.context).apply {
                // In a row the tile is a square with the dimension's width as its side; in a list
                // it fills the width and keeps that height.
                layoutParams = RecyclerView.LayoutParams(if (isHorizontalList) width else ViewGroup.LayoutParams.MATCH_PARENT, width)
            }
            return MagazineViewHolder(section, tile)
        }
    }
}
