/*
 * Editorial results start empty, while the personal picks may stay null.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo

/** Boards to offer: picked for the user, and picked by the editors. */
class RecommendedBoards : FlipboardBaseResponse() {
    var recommendedResults: List<TopicInfo>? = null
    var editorialResults: List<TopicInfo> = emptyList()
}
