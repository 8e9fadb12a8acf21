/*
 * Holds one commentary entry with its author's details and the user's vote state, and finds the
 * author's profile link among its section links.
 */
package flipboard.model

/** One comment, like or share on an item, or a contributor of a magazine, with its author. */
class Commentary {
    @JvmField var id: String? = null
    /** "comment", "like", "share"; the contributors list adds "owner" and "header" rows. */
    @JvmField var type: String? = null
    @JvmField var text: String? = null
    @JvmField var service: String? = null
    @JvmField var userid: String? = null
    @JvmField var dateCreated: Long = 0
    @JvmField var authorDisplayName: String? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorDescription: String? = null
    @JvmField var authorImage: Image? = null
    /**
     * findAuthorSectionLink returns the first link of type "author"; no links, or none of that
     * type, give null.
     */
    @JvmField var sectionLinks: List<FeedSectionLink>? = null
    @JvmField var canDelete = false
    @JvmField var hidden = false
    @JvmField var isResponse = false
    @JvmField var commentVoteState = CommentVote.NONE

    /**
     * Only the "comment" type counts: likes, shares and contributor rows give false.
     */
    val isComment get() = type == "comment"

    /** The link to the author's profile among the comment's section links. */
    fun findAuthorSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.type == "author" }

    enum class CommentVote { UP, DOWN, NONE }
}
