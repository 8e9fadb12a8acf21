/*
 * Maps a server FeedItem onto the ValidItem kinds, dropping whatever lacks the data its kind
 * requires. toValidItem first builds the shared ItemCore and an AuthorCore, then chooses the
 * subclass by the item's type string. Section links and images go through the smaller converters
 * below, which return null the same way, so a missing part can drop the whole item.
 */
package flipboard.model

/**
 * Turns a server item into the [ValidItem] of its kind; null when the item lacks what its kind
 * needs (an id, a URL to open, a section to link to) or is of a kind the lists don't show. A group
 * keeps its valid children only [withGroupItems].
 */
@JvmOverloads
fun FeedItem.toValidItem(withGroupItems: Boolean = true): ValidItem<FeedItem>? {
    // A missing id returns null at once; a dateCreated of 0 or less becomes null, and the item
    // counts as sponsored whenever it carries a flintAd.
    val core = ItemCore(
        id ?: return null, sourceURL, this, sourceDomain, flintAd != null, dateCreated.takeIf { it > 0 }, null,
        "default", title, strippedExcerptText, availableImage?.toValidImage(), paywall
    )
    // Built for every kind, though only post, audio, video and section cover items use it.
    val author = AuthorCore(authorDisplayName, authorSectionLink?.toValidSectionLink(), authorImage?.toValidImage(), authorUsername)
    // Read once into a local, so the null check in each branch covers the very value passed on.
    val url = sourceURL
    // A group's children go through the default form, so nested groups keep their own children; a
    // child that converts to null is dropped.
    return when (type) {
        "group" -> FranchiseItem(
            core, title, if (withGroupItems) items.orEmpty().mapNotNull { it.toValidItem() } else emptyList(),
            detailSectionLink?.toValidSectionLink(), preferredLayoutStyle, numbered, groupType
        )
        "section" -> toValidSectionLink()?.let { SectionLinkItem(core, section?.title ?: title, it, section?.followers) }
        "sectionCover", "synthetic-section-cover" -> SectionCoverItem(
            core, section?.remoteid, title ?: "", availableImage?.toValidImage(), subtitle, description ?: strippedExcerptText, author
        )
        "video" -> when {
            url == null -> null
            // Example: service "youtube" with no youtubeVideoId falls to the next branch and needs
            // a videoUrl or h264URL, else the video is null; a duration of 0 becomes null.
            service == "youtube" && youtubeVideoId != null ->
                VideoYoutubeItem(core, url, title, description, availableImage?.toValidImage(), duration.takeIf { it > 0 }, author, youtubeVideoId!!)
            else -> (videoUrl ?: h264URL)?.let {
                VideoUrlItem(core, url, title, description, availableImage?.toValidImage(), duration.takeIf { d -> d > 0 }, author, it)
            }
        }
        "audio" -> url?.let { AudioItem(core, it, title, author) }
        "post", "status", "image", "album" -> url?.let { PostItem(core, it, title, sourceAMPURL, author) }
        else -> null
    }
}

/** The section a section item links to; null without a remote id. */
fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    val section = section ?: return null
    // The link's type is the item's own type, and its title falls back to the item's title when
    // the section has none.
    return ValidSectionLink(
        section.remoteid ?: return null, type, section.feedType, section.title ?: title, section.description,
        section.image?.let { ValidImage.create(url = it) }, section.service, section._private
    )
}

/** Null while the link has no remote id to open. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? = remoteid?.let {
    // authorDisplayName is passed as null; referring text and its positions come from the server
    // link.
    ValidSectionLink(it, type, feedType, title, description, image?.toValidImage(), service, _private, null, referringText, referringTextLoc)
}

/** Null when the image has no URL. */
fun Image.toValidImage(): ValidImage? {
    if (image == null) return null
    // getFocus is read only when hasFocus reports a focus point.
    return ValidImage(smallURL, mediumURL, largeURL, xlargeURL, original_width, original_height, original_hints, getDominantColors(), if (hasFocus()) getFocus() else null)
}
