/*
 * Shows a fixed list of magazine feed items in a RecyclerView, with each row's holder created for
 * a horizontal list within the given section.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import feed.adapter.MagazineViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

class MagazineListAdapter(private val section: Section, private val magazineList: List<FeedItem>) : RecyclerView.Adapter<MagazineViewHolder>() {

    override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
        // Position indexes straight into the list whose size getItemCount reports; every row is
        // bound with the same usage type and isFromList set to false.
        holder.bind(magazineList[position], usageType = "magazine", isFromList = false)
    }

    override fun getItemCount(): Int = magazineList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        return MagazineViewHolder.create(section = section, parent = parent, isHorizontalList = true)
    }
}
