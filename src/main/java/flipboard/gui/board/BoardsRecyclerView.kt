/*
 * Shows a vertical list of boards grouped under section headers. setBoards replaces the list
 * shared with BoardAdapter and asks it to rebind every row. The adapter picks a header or board
 * view type for each item and hands the item to the matching view holder. BoardViewHolder stores
 * the bound item in its row's tag, and its click listener passes that item to onBoardClick.
 * Colors, format strings and spacing are kept in fields that all holders share.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.res.AppStrings
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds

import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.bindView
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.section.SectionUtils
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

import util.StringFormatter
import util.ObservableUtils

class BoardsRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * The three formats build a board's subtitle; which one applies depends on the number of
     * subsections and on the follower count.
     */
    private val followersFormat: String by bindString(AppStrings.boards_followers_format)
    private val withOneAndMoreFormat: String by bindString(AppStrings.boards_with_one_and_more_format)
    private val withTwoAndMoreFormat: String by bindString(AppStrings.boards_with_two_and_more_format)
    /**
     * Top margin added above every header except the one at position 0, which separates one group
     * from the next.
     */
    private val marginBetweenGroups: Int by bindDimen(DimenRes.boards_group_spacing)
    private val defaultHeaderColor: Int by bindColor(BackgroundResources.default_header)
    /**
     * Resolved once at construction, whereas a CustomBoardInfo color is resolved again on every
     * bind.
     */
    private val boardColor: Int = ObservableUtils.resolveColor(context, ColorRes.board_title)
    private val relatedHeaderColor: Int = ObservableUtils.resolveColor(context, ColorRes.related_header_title)
    private val relatedBoardColor: Int = ObservableUtils.resolveColor(context, ColorRes.related_board_title)

    private val boardsAdapter = BoardAdapter()

    /**
     * Read directly by BoardAdapter for count, view type and binding; it is replaced only through
     * setBoards.
     */
    private var boards: List<TopicInfo> = emptyList()

    /**
     * Receives the TopicInfo of a tapped board row; while it is null, taps do nothing. Header rows
     * have no click listener.
     */
    var onBoardClick: ((TopicInfo) -> Unit)? = null

    init {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        addItemDecoration(
            GridSpacingItemDecoration(
                1,
                resources.getDimensionPixelSize(DimenRes.boards_item_spacing)
            )
        )
        overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        adapter = boardsAdapter
    }

    /**
     * Triggers a full refresh, so every visible row is rebound.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        boardsAdapter.notifyDataSetChanged()
    }

    /**
     * Board row with a caller-chosen color resource; its subtitle is the placeholder summary
     * rather than subsection or follower text.
     */
    class CustomBoardInfo(title: String, var colorResId: Int = ColorRes.board_title) :
        TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * Rendered as a header row; isRelatedResult switches its title to the related header color.
     */
    class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * Gets the related board color only when isRelatedResult is true; otherwise it is colored like
     * any board.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    inner class BoardAdapter : Adapter<RecyclerView.ViewHolder>() {

        private val headerViewType = 0
        private val boardViewType = 1

        override fun getItemCount(): Int = boards.size

        /**
         * Any item that is not a HeaderInfo, including CustomBoardInfo and SearchResultTopicInfo,
         * is shown as a board row.
         */
        override fun getItemViewType(position: Int): Int = when (boards[position]) {
            is HeaderInfo -> headerViewType
            else -> boardViewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because getItemViewType returns the header type only for HeaderInfo
            // items.
            when (holder) {
                is HeaderViewHolder -> holder.bind(boards[position] as HeaderInfo, position)
                is BoardViewHolder -> holder.bind(boards[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            headerViewType -> HeaderViewHolder(parent)
            else -> BoardViewHolder(parent)
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) :
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                ResourceIds.boards_header_item,
                parent,
                false
            )
        ) {
        val titleTextView: TextView by bindView(IdRes.header_title)

        /**
         * The margin is set on every bind because holders are recycled: a header reused at
         * position 0 must drop a margin it had elsewhere.
         */
        fun bind(headerInfo: HeaderInfo, position: Int) {
            (itemView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                if (position > 0) marginBetweenGroups else 0

            val headerColor = if (headerInfo.isRelatedResult) relatedHeaderColor else defaultHeaderColor
            titleTextView.setTextColor(headerColor)

            titleTextView.text = headerInfo.title
        }
    }

    private inner class BoardViewHolder(parent: ViewGroup) :
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                ResourceIds.boards_board_item,
                parent,
                false
            )
        ) {
        val titleTextView: TextView by bindView(IdRes.board_title)
        val subtitleTextView: TextView by bindView(IdRes.board_subtitle)

        init {
            // The listener reads itemView.tag at click time, so it reports whichever board the
            // holder was last bound to.
            itemView.setOnClickListener { v -> onItemClick(this@BoardsRecyclerView, v) }
        }

        private fun onItemClick(boardsRecyclerView: BoardsRecyclerView, v: View) {
            boardsRecyclerView.onBoardClick?.invoke(v.tag as TopicInfo)
        }

        fun bind(board: TopicInfo) {
            // The checks run in order, so a SearchResultTopicInfo that is not related falls
            // through to boardColor.
            val color = when {
                board is SearchResultTopicInfo && board.isRelatedResult -> relatedBoardColor
                board is CustomBoardInfo -> ObservableUtils.resolveColor(context, board.colorResId)
                else -> boardColor
            }
            titleTextView.setTextColor(color)
            titleTextView.text = board.title
            val subsections = board.subsections
            // Priority is placeholder for custom boards, then subsections, then followers, else
            // null. For subsections [A, B, C], the two-and-more format is filled with A and B; for
            // [A], the one format is filled with A; with no subsections and 1200 followers, the
            // followers format gets formatCount(1200).
            val subtitle = when {
                board is CustomBoardInfo -> {
                    // The hidden case yields an empty string, not null.
                    if (FlipboardManager.instance.isPlaceholderSummaryHidden()) "" else context.getString(AppStrings.create_placeholder_summary)
                }
                subsections?.isNotEmpty() == true -> {
                    when (subsections.size) {
                        1 -> StringFormatter.format(
                            withOneAndMoreFormat,
                            subsections[0].title
                        )
                        else -> StringFormatter.format(
                            withTwoAndMoreFormat,
                            subsections[0].title,
                            subsections[1].title
                        )
                    }
                }
                // A follower count of zero or less leaves the subtitle null.
                board.followers >= 1 -> {
                    StringFormatter.format(
                        followersFormat,
                        SectionUtils.formatCount(board.followers)
                    )
                }
                else -> null
            }
            ObservableUtils.setTextOrGone(subtitleTextView, subtitle)

            // The tag is read by onItemClick, so it must always hold the most recently bound
            // board.
            itemView.tag = board
        }
    }
}
