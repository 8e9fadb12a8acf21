/*
 * Wraps a TopicTagView so a RecyclerView adapter can hold and reuse it.
 */
package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

class TopicTagViewHolder(val topicTagView: TopicTagView) : RecyclerView.ViewHolder(topicTagView)
