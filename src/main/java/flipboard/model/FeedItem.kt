/*
 * Models one feed item as the server sends it, plus the runtime fields the app attaches, and
 * answers questions about it from those fields alone. Type checks go through isType, so a null
 * type matches nothing. Status and attribution items stand for the item in refersTo, and several
 * getters read that item through primaryItem. The text getters strip markup. Views register as
 * observers and are told through notifyCommentaryChanged when likes or comments change.
 */
package flipboard.model

import android.content.res.Resources

/** What the item card and the ad code read of an item, whichever form it came in. */
interface ItemFromServer {
    val type: String?
    val authorDisplayName: String?
    val authorImage: Image?
}

/**
 * One item of a feed. A feed comes as a stream of items that ends with a "metadata" item: [eos]
 * set, and the [pageKey] of the next page while there is one.
 */
class FeedItem() : ItemFromServer {
    /** An item the app makes itself of [type], such as the "status" item a storyboard keeps when all its stories are flagged, or a page's stand-in for its section. */
    constructor(type: String?) : this() {
        // Sets only the type; every other field keeps its default.
        this.type = type
    }

    override var type: String? = null
    var id: String? = null
    var title: String? = null
    var eos = false
    var pageKey: String? = null

    var service: String? = null
    var feedType: String? = null
    var userid: String? = null
    /**
     * The fallback when a report looks for the item's section and section has no remote id.
     */
    var sectionID: String? = null
    var socialId: String? = null
    var dateCreated: Long = 0
    /**
     * hasSameSourceUrl and canShareUrl both need this; two items that both lack a source URL never
     * count as the same story.
     */
    var sourceURL: String? = null
    /**
     * Any non-null value makes isAMP true.
     */
    var sourceAMPURL: String? = null
    var sourceDomain: String? = null
    var urls: List<String>? = null
    var referrer: String? = null
    var referUrl: String? = null
    var actionURL: String? = null
    var partnerID: String? = null
    var language: String? = null
    var _private = false

    var subtitle: String? = null
    var caption: String? = null
    var description: String? = null
    var excerptText: String? = null
    var text: String? = null
    var imageAttribution: String? = null
    var itemPrice: String? = null
    var verifiedType: String? = null
    var message: String? = null
    var action: String? = null
    var notificationType: String? = null
    var grouped = false

    override var authorDisplayName: String? = null
    var authorUsername: String? = null
    override var authorImage: Image? = null
    var authorSectionLink: FeedSectionLink? = null
    var topicSectionLink: FeedSectionLink? = null
    var magazineSectionLink: FeedSectionLink? = null
    var detailSectionLink: FeedSectionLink? = null
    var moreStoriesUserSectionLink: FeedSectionLink? = null
    var optOutSectionLink: FeedSectionLink? = null
    var communitySectionLink: FeedSectionLink? = null
    /** The section a section item links to, or the feed's own section on the metadata item. */
    var section: FeedSection? = null
    var sectionLinks: List<FeedSectionLink>? = null

    /**
     * availableImage uses this first, else the first child that has an image of its own or deeper
     * down, searching each child's children before the next child. getCroppableImages skips
     * children with no image and those whose original hints include "nocrop", then keeps the first
     * max.
     */
    var image: Image? = null
    var h264URL: String? = null
    /** A short clip of the video, for autoplay. */
    var videoClipURL: String? = null
    var videoUrl: String? = null
    var youtubeVideoId: String? = null
    /** In seconds. */
    var duration = 0
    /** A video's size, in pixels; 0 when the server gave none. */
    var width = 0
    var height = 0

    /** A group's or an album's children, a storyboard's parts. */
    var items: List<FeedItem>? = null
    var referredByItems: List<FeedItem>? = null
    var crossPosts: List<FeedItem>? = null
    var similarItems: List<FeedItem>? = null
    /**
     * Example: status A refers to B, which refers to C. A's primaryItem is B, one step, while
     * findOriginal follows the chain to C.
     */
    var refersTo: FeedItem? = null
    var mainItem: FeedItem? = null
    /** Set on a group's children when the group is laid out; not sent by the server. */
    @Transient var parentGroup: FeedItem? = null

    var groupId: String? = null
    var groupType: String? = null
    var sidebarType: String? = null
    /** On a "sidebar" item: the groups it brings to the section's sidebar. */
    var groups: List<SidebarGroup>? = null
    var preferredLayoutStyle: String? = null
    var numbered = false
    /**
     * Any value above 0 makes isMultiPage true; 0 and negative values do not.
     */
    var multiPageSpan = 0
    /** How the item's own page is laid out: a storyboard's arrow hint, a page's overlays. */
    var customizer: ItemCustomizer? = null
    var overlayCustomizations: Map<String, String>? = null
    var positionInFeed = 0
    var preselected = false
    var paywall = false
    var nsfw = 0
    var relatedTopicTags: List<String> = emptyList()
    var kvs: Map<String, Any>? = null
    var additionalUsage: Map<String, Any>? = null
    var reason: String? = null

    /** On the "metadata" item: the feed has no more to load, or why it has no items (-1: it has). */
    var neverLoadMore = false
    var noItemStatus = -1
    var noItemsText: String? = null

    /** On the "userMetadata" item. */
    var user: UserInfo? = null
    var invite: Invite? = null

    var canReply = false
    var canShare = false
    var canShareLink = false
    var canRead = false
    var canUnread = false
    var canMute = false
    var isLiked = false
    var isRead = false

    /**
     * Starts as an empty Item, so reading counts needs no null check on items built here.
     */
    var commentary = CommentaryResult.Item()

    // ads
    /** The ad this item shows, set when the ad is loaded (it refers back to this item, so it is not serialized). */
    @Transient var flintAd: Ad? = null
    var metricValues: AdMetricValues? = null
    var adMetricValues: AdMetricValues? = null
    var clickValue: String? = null
    var impressionValue: String? = null
    var clickTrackingUrls: List<String>? = null
    var advertiserName: String? = null
    var script: String? = null
    var fullBleed = false
    /** An ad creative's size, in dp. */
    var size: DfpAdSize? = null
    var vast: Vast? = null
    var brandSafetyKeywords: List<String> = emptyList()
    var brandSafetyTags: List<String> = emptyList()
    var brandSafetyAdjacentTopics: List<String> = emptyList()

    /**
     * Created by the first addObserver; null until then.
     */
    @Transient private var observers: MutableList<CommentaryChangedObserver>? = null
    /**
     * Caches for plainText and strippedExcerptText. Only non-null results are kept, and once a
     * cache is filled, later changes to text or excerptText do not show.
     */
    @Transient private var plainTextCache: String? = null
    @Transient private var strippedExcerptCache: String? = null

    /**
     * Example: with type "video", isType("video") is true and isType("Video") false; a null type
     * makes every check false.
     */
    fun isType(type: String) = type == this.type

    fun isSidebar() = isType("sidebar")
    val isGroup get() = isType("group")
    val isAlbum get() = isType("album")
    val isPost get() = isType("post")
    val isStatus get() = isType("status")
    val isImage get() = isType("image")
    val isVideo get() = isType("video")
    val isSection get() = isType("section")
    val isSectionCover get() = isType("sectionCover")
    /**
     * A storyboard is a group marked by sidebarType. isStoryboardSection instead reads the feed
     * type of the section that a section item links to; its sponsored form also needs flintAd,
     * which is set once the ad loads.
     */
    val isStoryBoard get() = isGroup && sidebarType == "storyboard"
    val isStoryboardSection get() = isSection && section?.feedType == "storyboard"
    val isDiscoMod get() = isGroup && sidebarType == "discoMod"
    val isSponsoredStoryboard get() = isStoryboardSection && flintAd != null
    /** A story that takes several pages of a storyboard. */
    val isMultiPage get() = multiPageSpan > 0
    val isAMP get() = sourceAMPURL != null
    val isVast get() = vast != null
    val isMraidAd get() = isType("mraid")
    val isNativeAd get() = isType("nativeAd")
    val isMraidFullBleed get() = isMraidAd && fullBleed
    val isAdWithWebView get() = isMraidAd || script != null
    val isGoogleReaderItem get() = service == "googlereader"
    /**
     * The attribution checks are independent: an attribution with action "like" and service
     * "twitter" makes both isAttributionLike and isAttributionTweet true.
     */
    val isAttributionAdd get() = isType("attribution") && action == "add"
    val isAttributionLike get() = isType("attribution") && action == "like"
    val isAttributionTweet get() = isType("attribution") && service == "twitter"
    val isRetweetText get() = isStatus && refersTo != null && service == "twitter"

    /** The item a status or an attribution stands for; the item itself otherwise. */
    val primaryItem: FeedItem get() = if (isStatus || isType("attribution")) refersTo ?: this else this

    /** The item at the end of the chain of items this one refers to. */
    fun findOriginal(): FeedItem = refersTo?.findOriginal() ?: this

    /** The item a Flipboard like goes to: null for items of other services. */
    val itemForFlipboardLike: FeedItem? get() = primaryItem.takeIf { it.service == "flipboard" && it.socialId != null }

    val feedItemSocialId: String? get() = socialId

    /** The item's own image, or the first child's. */
    val availableImage: Image? get() = image ?: items?.firstNotNullOfOrNull { it.availableImage }

    /**
     * Unlike plainText and the excerpt, the stripped title is not cached; it is worked out on
     * every read.
     */
    val strippedTitle: String? get() = title?.let { stripHtml(it) }

    /** The text of a status, without its markup; computed once. */
    val plainText: String?
        get() = plainTextCache ?: text?.let { stripHtml(it) }?.also { plainTextCache = it }

    /**
     * MultiPageItemView falls back from this to plainText on pages after the first.
     */
    val strippedExcerptText: String?
        get() = strippedExcerptCache ?: excerptText?.let { stripHtml(it) }?.also { strippedExcerptCache = it }

    /** A video among the children that plays inline from its H.264 URL. */
    val inlineH264VideoItem: FeedItem? get() = items?.firstOrNull { it.isVideo && it.h264URL != null }

    /** Such a video, or a YouTube one. */
    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineH264VideoItem ?: items?.firstOrNull { it.isVideo && it.service == "youtube" }

    fun hasReferredByItems() = !referredByItems.isNullOrEmpty()

    /**
     * Any caption wins; without one, the markup-free text is used.
     */
    val captionText: String? get() = caption ?: plainText

    /**
     * For a status or attribution this reads the referred item's service, so a status pointing at
     * a twitter item gives "twitter".
     */
    fun socialServiceName(): String? = primaryItem.service

    /**
     * Mixes two items: the social id comes from primaryItem but the service check from this item,
     * so an item whose own service is "flipboard" never has social context.
     */
    fun hasSocialContext() = primaryItem.socialId != null && service != "flipboard"

    /**
     * Needs both the server's permission and a source URL.
     */
    fun canShareUrl() = canShare && sourceURL != null

    fun hasReason() = reason != null

    fun hasItemActionBarAttribution() = hasReferredByItems()

    /** Who published the item: its author's section. */
    val publisher: FeedSectionLink? get() = authorSectionLink

    /**
     * Falls back from this item's usage map to primaryItem's, then to an empty map, so the result
     * is never null.
     */
    fun findAdditionalUsage(): Map<String, Any> = additionalUsage ?: primaryItem.additionalUsage ?: emptyMap()

    /** The section a report on this item goes to: the section the item came from. */
    fun getSectionIdToReportWhenFlagged(): String? = section?.remoteid ?: sectionID

    /** Images of the children that can be cropped to fit, at most [max]. */
    fun getCroppableImages(max: Int): List<Image> =
        (items ?: emptyList()).mapNotNull { it.availableImage }.filter { it.original_hints?.contains("nocrop") != true }.take(max)

    fun addObserver(observer: CommentaryChangedObserver) {
        val list = observers ?: ArrayList<CommentaryChangedObserver>().also { observers = it }
        // An observer already in the list, by equals, is not added again, so a view that binds the
        // same item twice is registered once.
        synchronized(list) { if (observer !in list) list.add(observer) }
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        // Does nothing when no observer was ever added.
        observers?.let { synchronized(it) { it.remove(observer) } }
    }

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    /**
     * Shared by the title, text and excerpt getters, so all of them strip markup the same way.
     */
    private fun stripHtml(html: String) = util.ObservableUtils.cleanText(html)

    /** The server lets the user save this item's photo. */
    var canSaveImage = false
    /** The Google ad SDK's ad this item shows, once loaded. */
    @Transient var dfpUnifiedNativeAd: com.google.android.gms.ads.nativead.NativeAd? = null
    /**
     * isMraidAdx and isDfpCustomTemplateAd both depend on this ad being set.
     */
    @Transient var dfpNativeCustomTemplateAd: com.google.android.gms.ads.nativead.NativeCustomFormatAd? = null
    /** A custom-format ad from the Google ad server that marks itself as a brand-safety ad. */
    @Transient var isBrandSafetyAd = false
    /** Native and MRAID ads that came through the Google ad exchange rather than from Flint. */
    val isNativeAdx get() = isNativeAd && dfpUnifiedNativeAd != null
    /**
     * The Adx checks need both the item type and the loaded SDK ad, so they turn true only after
     * loading.
     */
    val isMraidAdx get() = isMraidAd && dfpNativeCustomTemplateAd != null

    /** Tells the observers that this item's likes or comments changed. */
    fun notifyCommentaryChanged() {
        // Copies the list under the lock and calls the observers outside it. An observer can then
        // remove itself during the call without a concurrent modification error and without
        // holding the lock.
        observers?.let { list -> synchronized(list) { list.toList() } }?.forEach { it.onCommentaryChanged(this) }
    }

    /** The CDN key of a VAST ad's video, sent with the pre-roll ad request. */
    var vastCDNKey: String? = null
    /* Members the flip view's pages (SectionPaginator, FeedItemFilter) read. */

    /** The ad holder this item shows an ad of, once the ad manager made one for it. */
    @Transient var adHolder: flipboard.service.AdManager.AdHolder? = null

    /** A Google ad server custom-format ad, which takes a page of its own. */
    val isDfpCustomTemplateAd get() = dfpNativeCustomTemplateAd != null

    /** Both items link the same story (same source URL). */
    fun hasSameSourceUrl(other: FeedItem) = sourceURL != null && sourceURL == other.sourceURL
}

/** "1 comment", "3 comments"; null for none. [otherRes] takes the count. (Outside the observer interface, so that Java views implement it too.) */
fun FeedItem.CommentaryChangedObserver.formatLikeOrCommentCount(resources: Resources, count: Int, oneRes: Int, otherRes: Int): String? = when {
    // Zero and negative counts give null.
    count <= 0 -> null
    // A count of one uses oneRes with no argument; 2 or more passes the count, so 3 gives
    // getString(otherRes, 3).
    count == 1 -> resources.getString(oneRes)
    else -> resources.getString(otherRes, count)
}
