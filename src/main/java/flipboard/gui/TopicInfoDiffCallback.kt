/*
 * A DiffUtil callback for lists of TopicInfo.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicInfoDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        // This is an identity check, so an equal but newly created object counts as a new item and
        // is removed and re-inserted.
        return oldItem === newItem
    }

    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        return oldItem == newItem
    }
}
