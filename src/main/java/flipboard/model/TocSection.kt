/*
 * Holds a saved table-of-contents section in mutable fields; image and its alias imageUrl share
 * one stored value.
 */
package flipboard.model

/** A section of the user's table of contents, as it is saved and sent back to the server. */
class TocSection(var remoteid: String? = null, var feedType: String? = null) {
    var service: String? = null
    var title: String? = null
    var description: String? = null
    /** The image's URL. */
    var image: String? = null
    var userid: String? = null
    var boardId: String? = null
    var version = 0
    var _private = false
    var isBlockingAuthor = false
    var todayFeed = false
    var rootTopic: TopicInfo? = null
    var subsections: List<FeedSectionLink> = listOf()

    /** The feed update code names [image] so. */
    var imageUrl: String?
        get() = image
        set(value) {
            // Writes through to image, so setting imageUrl to "u" makes image "u" too.
            image = value
        }
}
