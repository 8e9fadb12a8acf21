/*
 * Shows a topic picker as a RecyclerView whose rows come from a TopicPickerList: headers, text
 * rows, rows of up to four topic tags, and grid tiles. initTopicPicker must run first. It builds
 * the list around the inner adapter, picks a linear or grid layout and attaches the adapter; until
 * then the data setters do nothing and return null. The adapter maps each row's type to a view
 * holder. Tag and tile clicks go back through it to toggle selection in the list, update the view
 * and notify the OnSelectedTopicsChangedListener. Topic ids bound into tag rows are collected in
 * shownTopicsSet.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.ImageManager
import app.ads2.TopicMagazineGroups
import topicpicker.TopicPickerList
import topicpicker.TopicPickerList.HeaderRow
import topicpicker.TopicPickerList.TabDisplayMode
import topicpicker.TopicPickerList.TextRow
import topicpicker.TopicPickerList.TopicRow
import topicpicker.TopicPickerList.TopicTile
import app.res.R
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.model.TopicInfo
import util.ObservableUtils
import app.ads.ViewContextUtils

class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private var topicPickerList: TopicPickerList? = null
    /**
     * Kept here instead of being handed to RecyclerView, so dispatchTouchEvent can call it for
     * every event.
     */
    private var onTouchListener: OnTouchListener? = null
    private var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null

    override fun setOnTouchListener(onTouchListener: OnTouchListener) {
        this.onTouchListener = onTouchListener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener's return value is ignored, so it can observe events but never consume them;
        // normal dispatch always follows.
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Read at bind time to choose header padding; set by initTopicPicker after the list is built.
     */
    private var tileMode = false;
    private var adapter: TopicPickerAdapter;

    /**
     * Remote ids of topics bound into tag rows; this class only adds to it, so it covers every tag
     * bound since creation, not just those on screen, and tiles never add to it.
     */
    private val shownTopicsSet = HashSet<String>()

    /**
     * Holds a row of four tag views that all share the adapter's item click listener.
     */
    inner class TopicRowViewHolder(itemView: View, onClickListener: OnClickListener) : ViewHolder(itemView) {
        private val topicTagViews: List<TopicTagView> by bindViews(
            R.id.topic_tag_1,
            R.id.topic_tag_2,
            R.id.topic_tag_3,
            R.id.topic_tag_4
        )

        init {
            for (topicTagView in topicTagViews) {
                topicTagView.setOnClickListener(onClickListener)
                topicTagView.setTouchScalingEnabled(true)
            }
        }

        // Fills tags in order and hides the rest, so a row of two topics shows tags 1 and 2 and
        // hides 3 and 4, and topics past the fourth are not shown. Each shown tag's view tag is
        // set to its TopicInfo, which onItemClicked reads back.
        fun bindTopicRow(topicRow: TopicRow) {
            val topicList = topicRow.topics
            for (i in topicTagViews.indices) {
                val topicTagView = topicTagViews[i]
                if (i >= topicList.size) {
                    topicTagView.setVisibility(View.GONE)
                } else {
                    val topic = topicList[i]
                    shownTopicsSet.add(topic.remoteid)
                    topicTagView.setTag(topic)
                    topicTagView.setTopicText(topic.title)
                    topicTagView.setSelected(topic.isSelected)
                    topicTagView.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Returns null without doing anything when initTopicPicker has not run.
     */
    fun reloadTopicPickerList(): Unit? = topicPickerList?.reload()

    fun initTopicPicker(
        maxTopicRowWidth: Int, maxWidth: Int, topicRowLayoutResId: Int,
        topicTagViewLayoutResId: Int, selectedTopicsHeaderTitle: Int?, selectedMagazineHeaderTitle: Int?, tileMode: Boolean
    ) {
        // Stored before any rows exist because onCreateViewHolder inflates tag rows from this
        // layout.
        this.topicRowLayoutResId = topicRowLayoutResId
        // Header title resource ids are optional; a null id leaves that header title null.
        val selectedTopicsHeader = selectedTopicsHeaderTitle?.let { context.getString(it) }
        val selectedMagazineHeader = selectedMagazineHeaderTitle?.let { context.getString(it) }
        topicPickerList = TopicPickerList(
            adapter,
            maxTopicRowWidth,
            topicRowLayoutResId,
            topicTagViewLayoutResId,
            selectedTopicsHeader,
            selectedMagazineHeader
        )
        this.tileMode = tileMode;

        var layoutManager: LinearLayoutManager;
        // Tile mode uses a grid with three spans unless maxWidth cannot fit three minimum-width
        // columns. For example, with a 200 px minimum column and maxWidth 540, 540 < 600 gives two
        // spans.
        if (tileMode) {
            val resources = context.resources
            val minColumnWidth = resources.getDimensionPixelSize(R.dimen.min_column_width)
            var spanCount = 3
            if (maxWidth < minColumnWidth * 3) {
                spanCount = 2;
            }
            layoutManager = GridLayoutManager(context, spanCount);
            // Tiles take a single span, every other row fills the whole width
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // The type is read from the attached adapter, so with spanCount 3, three
                    // consecutive type-2 rows share one line.
                    return if (getAdapter()?.getItemViewType(position) == 2) 1 else spanCount
                }
            })
        } else {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        this.layoutManager = layoutManager;
        // Attaching the adapter only here means getAdapter() is null, and notifyDataChanged does
        // nothing, until this method runs.
        this.setAdapter(adapter);
    }

    /**
     * Returns Unit when the list exists and null otherwise, like the other setters that go through
     * topicPickerList.
     */
    fun setTopicsAndMagazines(topics: List<TopicInfo>, magazines: List<TopicInfo>): Unit? {
        if (topicPickerList != null) {
            val crashSafeTopics: MutableList<TopicInfo> = mutableListOf()
            // Only topics are filtered; magazines are passed through unchanged.
            for (topicInfo in topics) {
                // Skip topics without a title
                if (!topicInfo.title.isNullOrBlank()) {
                    crashSafeTopics.add(topicInfo)
                }
            }

            topicPickerList!!.setData(crashSafeTopics, magazines);
            return Unit
        }
        return null
    }

    fun setTopicPickerGroup(topicPickerGroup: TopicMagazineGroups): Unit? = topicPickerList?.setGroup(topicPickerGroup)

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: TextView by bindView(R.id.header_row_text)
        // Changes only the top padding, to the given dimension, and keeps the other three sides.
        fun setHeaderPaddingResId(resId: Int) {
            headerRowTextView.setPadding(
                    headerRowTextView.paddingLeft,
                    resources.getDimensionPixelSize(resId),
                    headerRowTextView.paddingRight,
                    headerRowTextView.paddingBottom
            )
        }

    }

    inner class TextRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val textView: TextView by bindView(R.id.text_row_text)
        /**
         * The end icon and text depend on the row. A placeholder always shows the placeholder
         * text. Otherwise kind "topic" gives the topic strings and any other kind gives the
         * magazine strings, with the count format used only when hasCount is set.
         */
        fun bindTextRow(row: TextRow) {
            val context = itemView.context;
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ViewContextUtils.getDrawable(
                    context,
                    if (row.isPlaceholder) R.drawable.text_row_placeholder_icon else R.drawable.text_row_icon
                ),
                null
            );
            textView.setText(if (row.isPlaceholder) context.getString(R.string.text_row_placeholder)
            else if (row.kind == "topic" && row.hasCount) context.getString(
                R.string.topics_count_format,
                row.count.toString()
            )
            else if (row.kind == "topic") context.getString(R.string.topics_label)
            else if (row.kind == "magazine" && row.hasCount) context.getString(
                R.string.magazines_count_format,
                row.count.toString()
            )
            else context.getString(R.string.magazines_label)
            );
            // Replaced on every bind so a recycled view toggles the row it currently shows; any
            // kind other than "topic" is toggled as a magazine.
            itemView.setOnClickListener {
                if (row.kind == "topic") topicPickerList?.toggleTopic(row.id)
                else topicPickerList?.toggleMagazine(row.id)
            }
        }
    }

    inner class TopicTileViewHolder(itemView: View, private val onTileClickListener: (View, TopicInfo) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        private val thumbnail: ImageView by bindView(R.id.tile_thumbnail);
        private val title: TextView by bindView(R.id.tile_title);
        private val byLine: TextView by bindView(R.id.tile_byline);
        private val checkbox: ImageView by bindView((R.id.tile_checkbox));
        private val followers: TextView by bindView(R.id.tile_followers);

        /**
         * The tapped view is ignored and the checkbox is passed instead, so the adapter's handler
         * can show or hide it after toggling.
         */
        private fun onTileClicked(topicTileViewHolder: TopicTileViewHolder, topicInfo: TopicInfo, view: View) {
            topicTileViewHolder.onTileClickListener(topicTileViewHolder.checkbox, topicInfo);
        }

        fun bindTopicTile(topicTile: TopicTile) {
            val topicInfo = topicTile.topic;

            // Reset on every bind so a recycled tile acts on its current topic.
            itemView.setOnClickListener { onTileClicked(this, topicInfo, it); }
            title.text = topicInfo.title;
            // A missing or empty author leaves the byline blank but keeps the view in place.
            byLine.text =
                if (topicInfo.author?.isNotEmpty() == true) itemView.context.getString(R.string.tile_byline_format, topicInfo.author) else "";
            ObservableUtils.setTextOrGone(
                followers,
                if (topicInfo.followersFormatted?.isNotEmpty() == true) {
                    itemView.context.getString(
                        R.string.tile_followers_format,
                        topicInfo.followersFormatted
                    )
                } else null
            );
            ImageManager.createRequestBuilder(context).setUrl(topicInfo.tileImage).into(thumbnail);
            // Checkbox visibility mirrors the topic's selection; the adapter's onTileClicked
            // updates it in place after a toggle.
            checkbox.visibility = if (topicInfo.isSelected) View.VISIBLE else View.GONE;
        }
    }

    inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // Zero rows before initTopicPicker, so an attached adapter shows nothing.
            return if (topicPickerList != null) topicPickerList!!.rows.size else 0
        }

        override fun getItemViewType(position: Int): Int {
            // The row's own type drives both holder creation and binding.
            return if (topicPickerList != null) topicPickerList!!.rows[position].type else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            if (topicPickerList != null) {
                val type = getItemViewType(i)
                // Each cast relies on onCreateViewHolder having created the holder for the same
                // type number.
                when (type) {
                    1 -> {
                        val headerViewHolder = holder as HeaderViewHolder
                        val headerRow = topicPickerList!!.rows[i] as HeaderRow
                        headerViewHolder.headerRowTextView.text = headerRow.title
                        // Tile mode uses the tile dimensions and list mode the default ones, with
                        // a separate value when the header is the first row. For example, a
                        // list-mode header at position 0 gets first_padding and one at position 5
                        // gets default_padding.
                        val paddingResId = if (tileMode && i == 0) R.dimen.tile_first_padding
                        else if (tileMode) R.dimen.tile_padding
                        else if (i == 0) R.dimen.first_padding
                        else R.dimen.default_padding;
                        (headerViewHolder).setHeaderPaddingResId(paddingResId);
                    }
                    3 -> {
                        (holder as TextRowViewHolder).bindTextRow(topicPickerList!!.rows[i] as TextRow);
                    }
                    0 -> {
                        (holder as TopicRowViewHolder).bindTopicRow(topicPickerList!!.rows[i] as TopicRow)
                    }
                    else -> {
                        (holder as TopicTileViewHolder).bindTopicTile(topicPickerList!!.rows[i] as TopicTile)
                    }
                }
            }
        }

        /**
         * toggleSelection returns the new state. It is written to the TopicInfo before the
         * listener runs so the listener sees the updated flag, and the checkbox then follows it.
         */
        private fun onTileClicked(checkbox: View, topicInfo: TopicInfo) {
            if (topicPickerList != null) {
                topicInfo.isSelected = topicPickerList!!.toggleSelection(topicInfo)
                if (onSelectedTopicsChangedListener != null) {
                    onSelectedTopicsChangedListener!!.onSelectedTopicsChanged(
                        topicPickerList!!.selectedTopics,
                        topicInfo,
                        topicInfo.isSelected
                    )
                }
                checkbox.visibility = if (topicInfo.isSelected) View.VISIBLE else View.GONE;
            }
        }

        /**
         * Handles taps on tags in topic rows. The TopicInfo comes from the view tag set in
         * bindTopicRow, and the tag's selected state is set to match the new selection.
         */
        private fun onItemClicked(view: View) {
            if (topicPickerList != null) {
                val listener = onSelectedTopicsChangedListener
                val topicInfo = view.tag as TopicInfo
                topicInfo.isSelected = topicPickerList!!.toggleSelection(topicInfo)
                if (listener != null) {
                    listener.onSelectedTopicsChanged(
                        topicPickerList!!.selectedTopics,
                        topicInfo,
                        topicInfo.isSelected
                    )
                }
                view.isSelected = topicInfo.isSelected
            }
        }

        /**
         * Created once per adapter and shared by every holder of its kind.
         */
        private val itemClickListener = OnClickListener { view: View -> onItemClicked(view) }
        private val tileClickListener: (View, TopicInfo) -> Unit = { view, topic -> onTileClicked(view, topic) }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // 0: topic row, 1: header, 3: text row, anything else: tile
            when (viewType) {
                0 -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(topicRowLayoutResId, parent, false)
                    return TopicRowViewHolder(view, itemClickListener)
                }
                1 -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.topic_picker_header, parent, false)
                    return HeaderViewHolder(view)

                }
                3 -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_text_row, parent, false)
                    return TextRowViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.topic_picker_tile, parent, false)
                    return TopicTileViewHolder(view, tileClickListener)
                }
            }
        }
    }

    /**
     * Rebinds every row; returns null before initTopicPicker because no adapter is attached yet.
     */
    fun notifyDataChanged(): Unit? = getAdapter()?.notifyDataSetChanged()

    /**
     * Scrolls to the top even when no list exists.
     */
    fun resetTopicPicker() {
        if (topicPickerList != null) {
            topicPickerList!!.reset()
        }
        scrollToPosition(0);
    }

    /**
     * Hands the results and the two optional labels to the list, then scrolls back to the top.
     */
    fun showSearchResults(searchResults: List<TopicInfo>, topicsForYou: String?, magazines: String?) {
        if (topicPickerList != null) {
            topicPickerList!!.search(searchResults, topicsForYou, magazines)
        }
        scrollToPosition(0);
    }

    fun setMagazines(magazines: List<TopicInfo>): Unit? = topicPickerList?.setMagazines(magazines)

    /**
     * Only FOLLOWING_ONLY and MORE_TO_FOLLOW_ONLY change the list; any other mode just scrolls to
     * the top.
     */
    fun setTabDisplayMode(mode: TabDisplayMode) {
        if (mode == TabDisplayMode.FOLLOWING_ONLY) {
            if (topicPickerList != null) {
                topicPickerList!!.showFollowingOnly()
            }
        } else if (mode == TabDisplayMode.MORE_TO_FOLLOW_ONLY) {
            if (topicPickerList != null) {
                topicPickerList!!.showMoreToFollowOnly()
            }
        }
        scrollToPosition(0);
    }

    fun getOnSelectedTopicsChangedListener(): OnSelectedTopicsChangedListener? {
        return onSelectedTopicsChangedListener
    }

    fun setOnSelectedTopicsChangedListener(onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener?) {
        this.onSelectedTopicsChangedListener = onSelectedTopicsChangedListener
    }

    /**
     * Returns the set the holders write to, so later binds keep adding to what the caller holds.
     */
    fun getShownTopicsSet(): Set<String> {
        return shownTopicsSet
    }

    fun getTopicPickerList(): TopicPickerList? {
        return topicPickerList
    }

    /**
     * Replaces the list the adapter reads from; the adapter is not notified here.
     */
    fun setTopicPickerList(topicPickerList: TopicPickerList?) {
        this.topicPickerList = topicPickerList
    }

    fun getTopicRowLayoutResId(): Int {
        return topicRowLayoutResId
    }

    /**
     * Affects only tag-row holders created afterwards, since the layout is read in
     * onCreateViewHolder.
     */
    fun setTopicRowLayoutResId(topicRowLayoutResId: Int) {
        this.topicRowLayoutResId = topicRowLayoutResId
    }

    /**
     * Zero until initTopicPicker or setTopicRowLayoutResId sets a layout.
     */
    private var topicRowLayoutResId = 0

    /**
     * Receives the list's map of selected topics, the topic just toggled and its new selection
     * state.
     */
    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(
            stringTopicInfoMap: Map<String, TopicInfo>,
            topicInfo: TopicInfo,
            boolean: Boolean
        )
    }

    /**
     * Runs after the property initializers above it, so the adapter exists before initTopicPicker
     * uses it. A fixed size tells RecyclerView that content changes do not resize the view itself.
     */
    init {
        adapter = TopicPickerAdapter();
        setHasFixedSize(true)
        overScrollMode = OVER_SCROLL_NEVER
    }

}
