/*
 * An open holder for a topic the user can pick; isTopic checks feedType.
 */
package flipboard.model

/** A topic or a board the user may pick or follow. */
open class TopicInfo {
    var remoteid = ""
    var feedType: String? = null
    var service: String? = null
    var title: String? = null
    var author: String? = null
    var tileImage: String? = null
    var customizationType: String? = null
    var followers = 0
    var followersFormatted: String? = null
    var subsections: List<FeedSectionLink>? = null
    /**
     * A JVM transient field, so serializers that skip transient fields neither write nor read it.
     */
    @Transient var isSelected = false

    /**
     * An exact match on "topic", so a null feedType gives false.
     */
    fun isTopic() = feedType == "topic"
}
