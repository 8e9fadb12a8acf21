/*
 * A plain settings holder in which every header field may be null and numbering stays off unless
 * set.
 */
package flipboard.model

/** How a section's feed shows its header (image, description, author) and whether its first ten items are numbered. */
class NglFeedConfig {
    var headerImageURL: String? = null
    var headerDescription: String? = null
    var headerAuthorName: String? = null
    var headerAuthorRemoteId: String? = null
    var headerAuthorAvatarURL: String? = null
    var numberFirst10Items = false
}
