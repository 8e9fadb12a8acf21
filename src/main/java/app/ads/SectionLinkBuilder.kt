/*
 * Builds section links and user paths that point at a feed item's author profile.
 */
package app.ads

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage

object SectionLinkBuilder {

  private fun authorUserPath(item: FeedItem): String {
    // Prefers the username, so abc gives flipboard/username%2Fabc; otherwise the path is built
    // from userid.
    return if (item.authorUsername != null) {
      "flipboard/username%2F" + item.authorUsername
    } else {
      "flipboard/user%2F" + item.userid
    }
  }

  /**
   * Builds the same path form as the userid branch above, from an explicit id.
   */
  fun userPath(userId: String): String {
    return "flipboard/user%2F" + userId
  }

  /** The link to the item's author: [authorLink]. */
  fun linkFor(item: FeedItem): ValidSectionLink = authorLink(item)

  fun authorLink(item: FeedItem): ValidSectionLink {
    return ValidSectionLink(
      authorUserPath(item),
      "author",
      item.feedType,
      item.title,
      item.description,
      item.authorImage?.toValidImage(),
      item.service,
      item._private,
      item.authorDisplayName
    )
  }

}
