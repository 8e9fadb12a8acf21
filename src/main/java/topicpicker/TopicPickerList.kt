/*
 * Keeps the picker's inputs in fields and rebuilds the whole row list from them on every change
 * through reload, which then tells the adapter that the data changed. Search results, when set,
 * replace everything else. Otherwise the group comes first, then topics and magazines filtered by
 * tab mode. Selection lives in selectedTopics keyed by remoteid and is copied onto each
 * TopicInfo's isSelected as rows are built.
 */
package topicpicker

import androidx.recyclerview.widget.RecyclerView
import app.ads2.TopicMagazineGroups
import flipboard.model.TopicInfo

/**
 * The rows [flipboard.gui.board.TopicPickerCloud] shows: headers, group labels, rows of topic tags
 * (as many as a row's tag views hold) and magazine tiles, built again from the topics, magazines,
 * group, search results and tab mode it is given, with the selection kept by remote id.
 */
class TopicPickerList(
    private val adapter: RecyclerView.Adapter<*>,
    maxTopicRowWidth: Int,
    topicRowLayoutResId: Int,
    topicTagViewLayoutResId: Int,
    private val selectedTopicsHeader: String?,
    private val selectedMagazineHeader: String?
) {
    enum class TabDisplayMode { ALL, FOLLOWING_ONLY, MORE_TO_FOLLOW_ONLY }

    abstract class Row(val type: Int)
    class TopicRow(val topics: List<TopicInfo>) : Row(0)
    class HeaderRow(val title: String?) : Row(1)
    class TopicTile(val topic: TopicInfo) : Row(2)
    class TextRow(val id: String, val kind: String, val count: Int, val hasCount: Boolean, val isPlaceholder: Boolean) : Row(3)

    /**
     * Read by the adapter, and cleared and refilled by each reload, so its entries must not be
     * held across changes.
     */
    val rows = ArrayList<Row>()
    val selectedTopics = LinkedHashMap<String, TopicInfo>()
    private var topics: List<TopicInfo> = emptyList()
    private var magazines: List<TopicInfo> = emptyList()
    private var group: TopicMagazineGroups? = null
    private var mode = TabDisplayMode.ALL
    private var searchResults: List<TopicInfo>? = null
    private var searchTopicsHeader: String? = null
    private var searchMagazinesHeader: String? = null

    fun setData(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        this.topics = topics
        this.magazines = magazines
        (topics + magazines).filter { it.isSelected }.forEach { selectedTopics[it.remoteid] = it }
        reload()
    }

    fun setMagazines(magazines: List<TopicInfo>) {
        this.magazines = magazines
        reload()
    }

    fun setGroup(group: TopicMagazineGroups) {
        this.group = group
        reload()
    }

    fun toggleTopic(id: String) {
        // Without a group nothing flips, but the rows are still rebuilt.
        group?.let { it.expandedTopics = !it.expandedTopics }
        reload()
    }

    fun toggleMagazine(id: String) {
        group?.let { it.expandedMagazines = !it.expandedMagazines }
        reload()
    }

    /** Returns whether [topic] is selected after the toggle. */
    fun toggleSelection(topic: TopicInfo): Boolean {
        // remove returns the previous value, so a non-null result means the topic was selected and
        // the toggle unselects it.
        if (selectedTopics.remove(topic.remoteid) != null) return false
        selectedTopics[topic.remoteid] = topic
        return true
    }

    /**
     * Clears the search and the tab mode but keeps the selection and the group.
     */
    fun reset() {
        searchResults = null
        mode = TabDisplayMode.ALL
        reload()
    }

    fun search(results: List<TopicInfo>, topicsForYou: String?, magazines: String?) {
        searchResults = results
        searchTopicsHeader = topicsForYou
        searchMagazinesHeader = magazines
        reload()
    }

    fun showFollowingOnly() {
        mode = TabDisplayMode.FOLLOWING_ONLY
        reload()
    }

    fun showMoreToFollowOnly() {
        mode = TabDisplayMode.MORE_TO_FOLLOW_ONLY
        reload()
    }

    fun reload() {
        rows.clear()
        val results = searchResults
        if (results != null) {
            // Results are split by feedType, other items as topic rows and magazines as tiles; the
            // group and the tab mode are ignored while a search is set.
            addSection(searchTopicsHeader, results.filter { it.feedType != MAGAZINE }, false)
            addSection(searchMagazinesHeader, results.filter { it.feedType == MAGAZINE }, true)
        } else {
            group?.let { addGroup(it) }
            // For example, in FOLLOWING_ONLY a topic with remoteid x shows only when x is in
            // selectedTopics, while ALL shows every item.
            val shown = { t: TopicInfo ->
                when (mode) {
                    TabDisplayMode.FOLLOWING_ONLY -> t.remoteid in selectedTopics
                    TabDisplayMode.MORE_TO_FOLLOW_ONLY -> t.remoteid !in selectedTopics
                    else -> true
                }
            }
            addSection(selectedTopicsHeader, topics.filter(shown), false)
            addSection(selectedMagazineHeader, magazines.filter(shown), true)
        }
        adapter.notifyDataSetChanged()
    }

    private fun addGroup(group: TopicMagazineGroups) {
        rows.add(HeaderRow(group.topicGroupTitle))
        // The label row carries the count, and hasCount and isPlaceholder are always opposite: an
        // empty group gives count 0, no count and a placeholder.
        rows.add(TextRow(TOPIC, TOPIC, group.topics.size, group.topics.isNotEmpty(), group.topics.isEmpty()))
        if (group.expandedTopics) addItems(group.topics, false)
        // With no magazine group title, the magazine header, label and items are all left out.
        if (group.magazineGroupTitle != null) {
            rows.add(HeaderRow(group.magazineGroupTitle))
            rows.add(TextRow(MAGAZINE, MAGAZINE, group.magazines.size, group.magazines.isNotEmpty(), group.magazines.isEmpty()))
            if (group.expandedMagazines) addItems(group.magazines, true)
        }
    }

    private fun addSection(header: String?, items: List<TopicInfo>, asTiles: Boolean) {
        // An empty list adds nothing, not even its header.
        if (items.isEmpty()) return
        if (header != null) rows.add(HeaderRow(header))
        addItems(items, asTiles)
    }

    /** Magazines become tiles; topics fill rows of [TOPICS_PER_ROW] tags, marked as selected or not. */
    private fun addItems(items: List<TopicInfo>, asTiles: Boolean) {
        // Writes the selection onto the TopicInfo objects themselves, so they match selectedTopics
        // after each rebuild.
        items.forEach { it.isSelected = it.remoteid in selectedTopics }
        // With chunked, ten topics give rows of 4, 4 and 2; the last row may hold fewer.
        if (asTiles) items.forEach { rows.add(TopicTile(it)) }
        else items.chunked(TOPICS_PER_ROW).forEach { rows.add(TopicRow(it)) }
    }

    private companion object {
        const val TOPIC = "topic"
        const val MAGAZINE = "magazine"
        const val TOPICS_PER_ROW = 4
    }
}
