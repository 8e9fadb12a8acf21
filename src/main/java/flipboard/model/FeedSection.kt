/*
 * Holds a section's description in mutable fields whose defaults are null, false, zero or empty.
 * toTocSection turns it into the TocSection that the table of contents keeps, copying only some of
 * the fields.
 */
package flipboard.model

/** A section as a feed or a list describes it: what the TOC keeps of it and how it is shown. */
class FeedSection {
    /**
     * Empty until set, and toTocSection treats an empty id as no section at all.
     */
    var remoteid = ""
    var socialId: String? = null
    var feedType: String? = null
    var service: String? = null
    var title: String? = null
    var description: String? = null
    /** The image's URL. */
    var image: String? = null
    var userid: String? = null
    var boardId: String? = null
    var todayFeed: String? = null
    var _private = false
    var isBlockingAuthor = false
    var dynamicFeed = false
    var followers = 0
    var proximityRank = 0
    var subsections: List<FeedSectionLink>? = null
    var mastheadLogoLight: String? = null
    var mastheadLogoDark: String? = null
    var mastheadAvatarImageLight: String? = null

    /** The section as the TOC keeps it; null without a remote id. */
    fun toTocSection(): TocSection? = remoteid.takeIf { it.isNotEmpty() }?.let {
        // Only the fields set below carry over. socialId, todayFeed and the masthead fields are
        // not copied, and the new TocSection keeps its own defaults for version, todayFeed and
        // rootTopic. For example, remoteid "abc" with feedType "topic" gives TocSection("abc",
        // "topic") with the copied fields set.
        TocSection(it, feedType).also { toc ->
            toc.service = service
            toc.title = title
            toc.description = description
            toc.image = image
            toc.userid = userid
            toc.boardId = boardId
            toc._private = _private
            toc.isBlockingAuthor = isBlockingAuthor
            // A null list becomes an empty one, because TocSection's subsections is not nullable.
            toc.subsections = subsections ?: listOf()
        }
    }

    /* What the metadata item of a feed tells of the feed's own section (FeedUpdater). */
    var enumerated = false
    var brick: Image? = null
    /** The image's URL that a link to the section shows. */
    var tileImage: String? = null
    var magazineContributorsCanInviteOthers = false
    var contentService: String? = null
    var partnerId: String? = null
    var ecommerceCheckoutURL: String? = null
    var campaignTarget: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorImage: Image? = null
    var authorDescription: String? = null
    var verifiedType: String? = null
    var magazineTarget: String? = null
    var magazineVisibility: flipboard.service.MagazineVisibility? = null
    var canAddToFlipboard = false
    var canShare = false
    var isMember = false
    var joinTarget: String? = null
    var reason: String? = null
    var reasonSimple: String? = null
    var sponsoredAuthor: FeedItem? = null
    var adhints: List<AdUnit>? = null
    var sourceURL: String? = null
    var videoIcon: String? = null
    var noContentDisplayStyle: String? = null
}
