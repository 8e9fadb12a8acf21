/*
 * Shows topics as tappable tags in a RecyclerView list, keeping the chosen ones in a set apart
 * from the list so choices survive rebinds. Binding paints each tag from that set and routes taps
 * to handleTopicClick, which toggles the topic unless an optional maximum is reached, in which
 * case the limit listener gets the refused title. The selection listener hears after every tap,
 * blocked or not. Optionally the first topic is selected once, on its first bind, through the same
 * tap path.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter

import app.res.R

import flipboard.model.TopicInfo

class TopicPickerAdapter(private val selectionChangedListener: OnSelectionChangedListener?) :
    ListAdapter<TopicInfo, TopicTagViewHolder>(TopicInfoDiffCallback()) {

    interface OnSelectionChangedListener {
        fun onSelectionChanged(selectedTopics: Set<TopicInfo>)
    }

    /**
     * Membership uses TopicInfo equality; the getter returns this live set, not a copy.
     */
    private val selectedTopics = mutableSetOf<TopicInfo>()

    fun getSelectedTopics() = selectedTopics

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val topicInfo = getItem(position)
        holder.topicTagView.setTopicText(topicInfo.title)
        holder.topicTagView.isSelected = selectedTopics.contains(topicInfo)
        holder.topicTagView.setOnClickListener { handleTopicClick(holder, topicInfo) }
        if (autoSelectFirst) {
            // Select the first topic only once, the first time it is bound
            if (!autoSelected && position == 0) {
                autoSelected = true
                // Using the tap path means the maximum applies, so with a max of 0 the limit
                // listener fires instead.
                handleTopicClick(holder, topicInfo)
            }
        }
    }

    private var autoSelectFirst = false
    private var autoSelected = false
    private var maxSelections: Int? = null
    private var onLimitReachedListener: ((topicTitle: String?) -> Unit)? = null

    fun setMaxSelections(max: Int?) {
        maxSelections = max
    }

    fun setOnLimitReachedListener(listener: ((topicTitle: String?) -> Unit)?) {
        onLimitReachedListener = listener
    }

    fun setAutoSelectFirst(value: Boolean) {
        autoSelectFirst = value
    }

    private fun handleTopicClick(holder: TopicTagViewHolder, topicInfo: TopicInfo) {
        // With max 3 and three chosen, tapping an unchosen tag gives 4 > 3 and is refused, while
        // tapping a chosen one still deselects it.
        val nextSelectionCount = selectedTopics.size + 1
        val max = maxSelections
        // If there is a max, the topic is not selected yet and selecting it would go above the max, notify the limit listener
        if (max != null && !holder.topicTagView.isSelected && nextSelectionCount > max) {
            // The title passed is that of the tapped topic, the one that was not taken.
            onLimitReachedListener?.invoke(topicInfo.title)
        } else {
            toggleSelection(holder, topicInfo)
        }
        selectionChangedListener?.onSelectionChanged(selectedTopics)
    }

    private fun toggleSelection(holder: TopicTagViewHolder, topicInfo: TopicInfo) {
        if (selectedTopics.contains(topicInfo)) {
            selectedTopics.remove(topicInfo)
            holder.topicTagView.isSelected = false
        } else {
            selectedTopics.add(topicInfo)
            holder.topicTagView.isSelected = true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_topic_tag_big, parent, false)
        // The layout root must be a TopicTagView or this cast throws.
        return TopicTagViewHolder(itemView as TopicTagView)
    }

}
