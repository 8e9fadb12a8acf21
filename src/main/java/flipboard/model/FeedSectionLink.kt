/*
 * Carries a section link as plain public Java fields through @JvmField, so callers read and set
 * them directly without getters. Every field is nullable or false by default.
 */
package flipboard.model

/** A link from an item or a comment to a section, as the server sends it. */
class FeedSectionLink {
    /**
     * Even remoteid may be null, so readers must check it before use.
     */
    @JvmField var remoteid: String? = null
    @JvmField var type: String? = null
    @JvmField var feedType: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var subhead: String? = null
    @JvmField var image: Image? = null
    @JvmField var service: String? = null
    @JvmField var userID: String? = null
    @JvmField var verifiedType: String? = null
    @JvmField var referringText: String? = null
    @JvmField var referringTextLoc: List<Int>? = null
    @JvmField var _private = false

    /** The tag of a topic link (its name as a hashtag), for the usage of the custom tab. */
    @JvmField var topicTag: String? = null

    /** A short line about the linked section (an author's bio), shown under an attribution. */
    @JvmField var shortSummary: String? = null
    /** The person's username, for a link to a profile. */
    @JvmField var username: String? = null
}
