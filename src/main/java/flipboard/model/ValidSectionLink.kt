/*
 * Holds a section link whose remote id is known, so a caller can open it; every other field is
 * optional. referringTo copies the link with a new referringText and leaves referringTextLoc at
 * its null default.
 */
package flipboard.model

/**
 * A link to a section, checked for the [remoteId] that opens it. Callers build it by position or
 * with `remoteid = ...`, the name of the server's field.
 */
class ValidSectionLink(
    remoteid: String,
    val type: String? = null,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val authorDisplayName: String? = null,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null
) {
    /**
     * The constructor takes the server's spelling remoteid; everything else reads it back as
     * remoteId.
     */
    val remoteId = remoteid

    /** The same link, found in a text by [text] itself. */
    fun referringTo(text: String) = ValidSectionLink(remoteId, type, feedType, title, description, image, service, isPrivate, authorDisplayName, text)
}
