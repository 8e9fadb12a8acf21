/*
 * Wraps a server item as the checked model the feed lists draw from. ValidItem copies the shared
 * fields out of an ItemCore at construction, and each subclass adds the fields its kind needs and
 * answers a fixed type string. The generic T is the server item's own type, kept untouched in
 * legacyItem, so code can still reach the raw item. Authored kinds implement AuthorInterface by
 * delegating to an AuthorCore, so the four author fields need no code of their own. Nothing here
 * checks the data; toValidItem decides which kind, if any, an item becomes.
 */
package flipboard.model

/**
 * A feed item in the shape the feed lists show, built by [toValidItem] once the server's item has
 * the fields its kind needs. [legacyItem] keeps the server's item; [type] names the kind.
 */
abstract class ValidItem<T>(core: ItemCore<T>) {
    /**
     * Copied once when the item is built; ItemCore holds only vals, so these keep the values the
     * core had.
     */
    val id = core.id
    val legacyItem = core.legacyItem
    val sourceDomain = core.sourceDomain
    val displaySize = core.displaySize
    val dateCreated = core.dateCreated
    val contentQuality = core.contentQuality
    /**
     * VideoUrlItem and VideoYoutubeItem both answer "video" through VideoItem, so type alone
     * doesn't tell them apart.
     */
    abstract val type: String

    /**
     * toValidItem passes null for displaySize, so the items it builds carry none of these values.
     */
    enum class Size { Small, Large, Undefined }
}

/** What every kind of item shares. */
data class ItemCore<T>(
    val id: String,
    val sourceURL: String?,
    val legacyItem: T,
    val sourceDomain: String?,
    val isSponsored: Boolean,
    val dateCreated: Long?,
    val displaySize: ValidItem.Size?,
    val contentQuality: String,
    val title: String?,
    val excerpt: String?,
    val image: ValidImage?,
    val paywall: Boolean
)

/** An item that opens its [sourceUrl]. */
abstract class ValidClickableItem<T>(core: ItemCore<T>, val sourceUrl: String) : ValidItem<T>(core)

/** Who made an item. */
interface AuthorInterface {
    val authorDisplayName: String?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorUsername: String?
}

/**
 * Every field defaults to null, so AuthorCore() stands for an item with no known author;
 * toValidItem fills all four from the server item.
 */
data class AuthorCore(
    override val authorDisplayName: String? = null,
    override val authorSectionLink: ValidSectionLink? = null,
    override val authorImage: ValidImage? = null,
    override val authorUsername: String? = null
) : AuthorInterface

/**
 * toValidItem builds this for the server kinds post, status, image and album alike, so all of them
 * report "post".
 */
class PostItem<T>(core: ItemCore<T>, sourceUrl: String, val title: String?, val ampUrl: String?, author: AuthorCore) :
    ValidClickableItem<T>(core, sourceUrl), AuthorInterface by author {
    override val type get() = "post"
}

class AudioItem<T>(core: ItemCore<T>, sourceUrl: String, val title: String?, author: AuthorCore) :
    ValidClickableItem<T>(core, sourceUrl), AuthorInterface by author {
    override val type get() = "audio"
}

/** A video; [duration] is in seconds. */
abstract class VideoItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String?,
    val description: String?,
    val image: ValidImage?,
    val duration: Int?,
    author: AuthorCore
) : ValidClickableItem<T>(core, sourceUrl), AuthorInterface by author {
    override val type get() = "video"
}

/** A video played from its [videoUrl]. */
class VideoUrlItem<T>(core: ItemCore<T>, sourceUrl: String, title: String?, description: String?, image: ValidImage?, duration: Int?, author: AuthorCore, val videoUrl: String) :
    VideoItem<T>(core, sourceUrl, title, description, image, duration, author)

/** A video played by YouTube, by its [youtubeVideoId]. */
class VideoYoutubeItem<T>(core: ItemCore<T>, sourceUrl: String, title: String?, description: String?, image: ValidImage?, duration: Int?, author: AuthorCore, val youtubeVideoId: String) :
    VideoItem<T>(core, sourceUrl, title, description, image, duration, author)

/** A link to a section, with its follower count when the server knows it. */
class SectionLinkItem<T>(core: ItemCore<T>, val title: String?, val sectionLink: ValidSectionLink, val followers: Int?) : ValidItem<T>(core) {
    override val type get() = "sectionLink"

    val remoteId get() = sectionLink.remoteId
}

/** A group of items under a title, with a "see more" [sectionLink]. */
class FranchiseItem<T>(
    core: ItemCore<T>,
    val title: String?,
    val items: List<ValidItem<T>>,
    val sectionLink: ValidSectionLink?,
    val preferredLayoutStyle: String?,
    val numbered: Boolean,
    val groupType: String?
) : ValidItem<T>(core) {
    override val type get() = "group"
    /**
     * Computed on each read from groupType; the companion form lets a caller test a group type
     * before any item exists.
     */
    val showAsSingleItem get() = showAsSingleItem(groupType)

    companion object {
        /** Groups of these kinds show as one item, not as a header and its items. */
        fun showAsSingleItem(groupType: String?) = groupType == "follow_discovery" || groupType == "topic_carousel"
    }
}

/** The cover of a section: its title, image and description, and the section's author. */
class SectionCoverItem<T>(
    val core: ItemCore<T>,
    val remoteid: String?,
    val title: String,
    val image: ValidImage?,
    val subhead: String?,
    val description: String?,
    val author: AuthorCore
) : ValidItem<T>(core), AuthorInterface by author {
    override val type get() = "sectionCover"

    /**
     * Keeps the same core, remoteid, title and subhead and swaps only image, description and
     * author; the cast changes the type parameter without touching the legacy item itself.
     */
    fun <R> copy(image: ValidImage? = this.image, description: String? = this.description, author: AuthorCore = this.author): SectionCoverItem<R> {
        @Suppress("UNCHECKED_CAST")
        return SectionCoverItem(core as ItemCore<R>, remoteid, title, image, subhead, description, author)
    }
}
