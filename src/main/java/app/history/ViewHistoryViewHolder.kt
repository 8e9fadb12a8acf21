/*
 * One holder is reused for many rows. The click listener is set once in init and reads the entity
 * field, which bind replaces. A tap therefore always opens whatever entity was bound last, never
 * the one the row showed when it was created.
 */
package app.history

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.SectionActionHandler
import app.res.R
import flipboard.service.Section

/**
 * A row of the reading history: the item's title and its publisher; a tap opens the item again
 * through the history section's action handler.
 */
class ViewHistoryViewHolder(view: View, private val actionHandler: SectionActionHandler, private val section: Section) : RecyclerView.ViewHolder(view) {
    private val titleView: TextView = view.findViewById(R.id.view_history_item_title)
    private val publisherView: TextView = view.findViewById(R.id.view_history_item_publisher)
    private var entity: ViewHistoryEntity? = null

    init {
        // Before the first bind, entity is null and a tap does nothing.
        view.setOnClickListener { entity?.let { actionHandler.openArticle(it.validItem, itemView, "view_history") } }
    }

    fun bind(entity: ViewHistoryEntity) {
        this.entity = entity
        titleView.text = entity.title
        // Falls back to the domain name when there is no publisher name; if both are null, the
        // view shows no text.
        publisherView.text = entity.publisherName ?: entity.domainName
    }
}
