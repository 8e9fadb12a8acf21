/*
 * Shows a row that stands for a group of hidden comments. The message text is set once when the
 * holder is created. bind shows how many comments the item hides and sets a click that hands that
 * same item to the optional listener.
 */
package app.comments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.ViewUtils
import app.feed.items.HiddenCommentOverflowItem
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds

class HiddenCommentViewHolder(private val onHiddenCommentOverflowClickListener: OnHiddenCommentOverflowClickListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val displayMessageTextView: TextView by ViewUtils.bindView(this, IdRes.overflowMessage)
    private val overflowCountTextView: TextView by ViewUtils.bindView(this, IdRes.overflowCount)

    init {
        // Set in init rather than in bind because the text never depends on the bound item.
        displayMessageTextView.text = itemView.context.resources.getString(AppStrings.hiddenCommentsMessage)
    }

    fun bind(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        overflowCountTextView.text = hiddenCommentOverflow.hiddenCommentsList.size.toString()
        // The lambda captures this bind's item, so a recycled holder always reports the item it
        // was last bound to.
        itemView.setOnClickListener { view: View? -> onOverflowClick(this, hiddenCommentOverflow, view) }
    }

    private fun onOverflowClick(holder: HiddenCommentViewHolder, hiddenCommentOverflow: HiddenCommentOverflowItem, view: View?) {
        holder.onHiddenCommentOverflowClickListener?.onHiddenOverflowClick(hiddenCommentOverflow)
    }

    interface OnHiddenCommentOverflowClickListener {
        fun onHiddenOverflowClick(hiddenCommentOverflow: HiddenCommentOverflowItem)
    }

    companion object {
        /**
         * Read once from ResourceIds when the companion object is first used.
         */
        val overflowLimit: Int = ResourceIds.hiddenCommentOverflow
    }
}
