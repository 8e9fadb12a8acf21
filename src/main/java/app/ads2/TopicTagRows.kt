/*
 * Keeps the topics gathered so far and, on each setState, rebuilds the rows to show: none, a
 * single loading row, or the topics split into rows.
 */
package app.ads2

import android.content.Context
import flipboard.model.TopicInfo

/** The rows the topic picker shows: a loading row, or the topics in rows of up to [maxTopicsPerRow]. */
class TopicTagRows(private val context: Context, private val maxTopicsPerRow: Int) {
    /**
     * Chooses which rows setState builds.
     */
    enum class DisplayState { HIDE_ALL, LOADING, TOPICS_LIST }

    /**
     * type tells the two kinds of row apart: 1 for loading, 0 for a row of topics.
     */
    sealed class TopicRow(val type: Int) {
        class LoadingRow : TopicRow(1)
        class TopicListRow(val topics: List<TopicInfo>) : TopicRow(0)
    }

    private val topics = mutableListOf<TopicInfo>()
    var rows: List<TopicRow> = emptyList()
        private set

    /**
     * Appends without removing duplicates. rows stays as it was until setState is called again.
     */
    fun addTopics(newTopics: List<TopicInfo>) {
        topics += newTopics
    }

    fun setState(state: DisplayState) {
        rows = when (state) {
            DisplayState.HIDE_ALL -> emptyList()
            DisplayState.LOADING -> listOf(TopicRow.LoadingRow())
            // chunked needs maxTopicsPerRow above zero. Seven topics with a maximum of 3 give rows
            // of 3, 3 and 1.
            DisplayState.TOPICS_LIST -> topics.chunked(maxTopicsPerRow).map { TopicRow.TopicListRow(it) }
        }
    }
}
