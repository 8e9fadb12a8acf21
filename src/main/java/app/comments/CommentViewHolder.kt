/*
 * Holds one overflow row in a RecyclerView list. bind stores the result item, shows the given
 * count and sets a click handler that passes this holder to the optional listener, which can then
 * read resultItem from it.
 */
package app.comments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.ViewUtils
import flipboard.model.CommentaryResult
import app.res.IdRes

class CommentViewHolder(private var onCommentOverflowClickListener: OnCommentOverflowClickListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val remainderDisplay: TextView by ViewUtils.bindView(this, IdRes.overflowCount)
    val progressBar: ProgressBar by ViewUtils.bindView(this, IdRes.overflowProgress)

    /**
     * Set only by bind, so it stays null until the first bind.
     */
    var resultItem: CommentaryResult.Item? = null
        private set

    fun bind(resultItem: CommentaryResult.Item, count: Int) {
        this.resultItem = resultItem
        remainderDisplay.text = count.toString()
        // The listener field is read at click time, so a null listener makes the click do nothing.
        itemView.setOnClickListener { view: View? -> onOverflowClick(this, view) }
    }

    private fun onOverflowClick(holder: CommentViewHolder, view: View?) {
        holder.onCommentOverflowClickListener?.onCommentOverflowClick(holder)
    }

    interface OnCommentOverflowClickListener {
        fun onCommentOverflowClick(holder: CommentViewHolder?)
    }

}
