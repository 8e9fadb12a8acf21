package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.res.R

/**
 * Holds either a PresenterViewHolder for views or a ListViewHolder for a ListView.
 */
sealed class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * An empty companion, so extension functions can be declared on TabViewHolder.Companion.
     */
    companion object

    class ListViewHolder(itemView: View) : TabViewHolder(itemView) {
        val listView = itemView.findViewById(R.id.explore_tab_list_view) as ListView
    }

    /**
     * The item view is whatever view the presenter supplies.
     */
    class PresenterViewHolder(val presenter: ContentHost) : TabViewHolder(presenter.view)
}
