package app.account

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Sealed, so every feed list row holder is declared in this module.
 */
sealed class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /** Bind this item to it's corresponding view  */
    abstract fun bind(item: FeedListItem)

    /** The list's holders pass a second value that the row doesn't use. */
    constructor(view: View, unused: Any?) : this(view)
}
