/*
 * Groups topics and magazines under optional titles, with a separate expanded flag for each list.
 * Both lists start empty and can be changed.
 */
package app.ads2

import flipboard.model.TopicInfo

class TopicMagazineGroups(
    val topicGroupTitle: String?,
    val magazineGroupTitle: String? = null,
    var expandedTopics: Boolean = false,
    var expandedMagazines: Boolean = false,
    val topics: MutableList<TopicInfo> = ArrayList<TopicInfo>(),
    val magazines: MutableList<TopicInfo> = ArrayList<TopicInfo>()
)
