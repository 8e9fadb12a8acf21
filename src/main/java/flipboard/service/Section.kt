/*
 * Wraps a TocSection, whose fields back the section's id, title, type and flags, and adds what the
 * app keeps beside it: server metadata, fetched items, paging state and several event channels.
 * Items arrive whole through setTrailingItems, while the paging fields and isUpdating are set from
 * outside during fetches. Views hear in three ways: itemEventBus for fetch events, setValue for
 * keyed notices to registered observers, and Rx subjects for sidebar groups and screen actions;
 * globalEvents reaches every screen. Identity is the URL-decoded remote id, so an encoded and a
 * plain copy of the same feed are equal.
 */
package flipboard.service

import android.net.Uri
import bus.EventBus
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import util.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A feed the user can open: its entry of the table of contents ([tocSection]), what the server
 * told of it ([meta]), the items fetched so far with their paging state, and the events that
 * [FeedUpdater] sends while it fetches ([itemEventBus]).
 */
class Section(val tocSection: TocSection) {

    /**
     * The TocSection is filled inside also, before the primary constructor receives it, so it is
     * complete when the section first sees it.
     */
    constructor(remoteId: String?, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean) :
        this(TocSection(remoteId, feedType).also {
            it.title = title
            it.service = service
            it.image = imageUrl
            it._private = isPrivate
        })

    /** The section a link (an author, a topic...) points at. */
    constructor(link: FeedSectionLink) :
        this(link.remoteid, link.feedType, link.title, link.service, link.image?.image, link._private)

    /**
     * A missing id reads as an empty string; setting it writes through to the TOC entry, and
     * equals and hashCode follow the new value.
     */
    var remoteId: String
        get() = tocSection.remoteid ?: ""
        set(value) {
            tocSection.remoteid = value
        }

    val title: String? get() = tocSection.title
    val feedType: String? get() = tocSection.feedType
    val service: String? get() = tocSection.service
    val boardId: String? get() = tocSection.boardId
    val description: String? get() = tocSection.description
    val imageUrl: String? get() = tocSection.image
    /** The author's user id, for a magazine, a board or a profile. */
    val userId: String? get() = tocSection.userid

    /** Two objects of the same feed (its id, encoded or not) are the same section. */
    override fun equals(other: Any?) = other is Section && idsMatch(remoteId, other.remoteId)
    /**
     * Hashes the decoded id so it agrees with equals: "a%2Fb" and "a/b" decode alike and hash
     * alike.
     */
    override fun hashCode() = Uri.decode(remoteId).hashCode()

    /** A link that opens the section. */
    fun toValidSectionLink() = ValidSectionLink(
        remoteId, feedType = feedType, title = title, description = description,
        image = ValidImage.create(url = imageUrl), service = service, isPrivate = tocSection._private
    )

    /** How the section shows in the logs. */
    val debugName: String get() = "${title ?: ""} <$remoteId>"

    /**
     * One Meta per section, never replaced; its fields are filled in place from outside.
     */
    val meta = Meta()

    val isBoard get() = feedType == "board"
    val isTopic get() = feedType == "topic"
    val isMagazine get() = feedType == "magazine"
    /**
     * Compares the raw id with the constant, without decoding.
     */
    val isCoverStories get() = remoteId == COVER_STORIES_ID
    /** Made on the client (view history, a debug section...): the server has no feed for it. */
    val isSynthetic get() = remoteId.startsWith(SYNTHETIC_PREFIX)

    /**
     * A section without a user id is never owned; one with an id matches only a user whose uid is
     * that same string.
     */
    fun isOwnedBy(user: User) = userId != null && userId == user.uid

    /** The user follows it: it stands in the user's table of contents. */
    val isFollowing get() = FlipboardManager.instance.user.findSection(remoteId) != null

    /** The items fetched so far, in feed order. */
    var items: List<FeedItem> = emptyList()
        /**
         * Only setTrailingItems replaces the list, always as a whole.
         */
        private set

    /**
     * An empty list counts as not loaded, even after a fetch that returned nothing.
     */
    val isItemsLoaded get() = items.isNotEmpty()

    /**
     * Returns the first match in feed order; with a null id it returns the first item that has no
     * id.
     */
    fun findItemById(id: String?): FeedItem? = items.firstOrNull { it.id == id }

    /** The item that the feed sent as the section's cover, if it sent one. */
    val coverItem: FeedItem? get() = items.firstOrNull { it.isSectionCover }

    /**
     * Matches by id alone, so another object for the same item counts as contained.
     */
    fun containsTocItem(item: FeedItem) = items.any { it.id == item.id }

    /** The fetch that reached the end of the feed hands over the whole list of the feed's items. */
    fun setTrailingItems(items: List<FeedItem>) {
        // toList makes a copy, so later changes to the caller's list don't reach the section.
        this.items = items.toList()
    }

    /** An item that the user hid is left out of the feed. */
    fun isItemRemoved(item: FeedItem) = FlipboardManager.instance.user.isItemHidden(item)

    /* Paging state, kept by FeedUpdater. */
    var nextPageKey: String? = null
    /**
     * When true, isEof holds whatever nextPageKey says.
     */
    var neverLoadMore = false
    var canLoadMore = false
    /**
     * Set only by markUpdateComplete, from isEof at that moment.
     */
    var isReachedEnd = false
    var isRefreshRequired = false
    var isPendingRefresh = false
    var lastRefreshTime = 0L
    var noContentDisplayStyle: String? = null

    /** A fetch of the section is running; observers get [SectionKey.IN_PROGRESS] on each change. */
    var isUpdating = false
        set(value) {
            // Setting the same value again sends nothing, so observers get one IN_PROGRESS per
            // actual change.
            if (field != value) {
                field = value
                // Observers receive the new flag as the value, true when a fetch starts and false
                // when it stops.
                setValue(SectionKey.IN_PROGRESS, value)
            }
        }

    /**
     * A null or empty key both mean no further page.
     */
    fun hasLoadMorePage() = !nextPageKey.isNullOrEmpty()

    /** Nothing more to load: the server said so, or gave no next page. */
    fun isEof() = neverLoadMore || !hasLoadMorePage()

    fun hasMoreItems() = !isEof()

    fun markUpdateComplete() {
        // Snapshot only: a later change of nextPageKey or neverLoadMore is not reflected until
        // this runs again.
        isReachedEnd = isEof()
    }

    /** Tells the views that the section's metadata or paging state changed. */
    fun notifyChanged() {
        // Posts the single Updated object, so every listener gets the same instance.
        itemEventBus.post(SectionEvent.Updated)
    }

    /**
     * Each section has its own bus; views of one section don't hear another's fetches.
     */
    val itemEventBus = EventBus<SectionEvent>()

    /** The items already held, as the events of a fetch that finished, for a view that comes late. */
    val existingItems: Observable<SectionEvent>
        get() = Observable.fromIterable<SectionEvent>(
            listOf(SectionEvent.FetchStarted(false)) + items.map { SectionEvent.Item(false, it) } + SectionEvent.FetchEnded(false)
        )

    /**
     * Starts with an empty list, so sidebarGroups is never null and a new subscriber gets the
     * current groups at once.
     */
    private val sidebarGroupUpdates = BehaviorSubject.createDefault<List<SidebarGroup>>(emptyList())

    /** The groups (tabs, metrics, magazines...) that the feed sent for the section's sidebar. */
    val sidebarGroups: List<SidebarGroup> get() = sidebarGroupUpdates.value.orEmpty()

    fun addSidebarItem(item: FeedItem) {
        // Items without groups change nothing; groups are appended to those already held and the
        // whole list is emitted, so [A] plus [B, C] gives [A, B, C].
        item.groups?.let { sidebarGroupUpdates.onNext(sidebarGroups + it) }
    }

    /** [sidebarGroups] now and as they come. */
    @JvmName("sidebarGroupUpdates")
    fun getSidebarGroups(): Observable<List<SidebarGroup>> = sidebarGroupUpdates

    /**
     * Serialized so that performAction may be called from several threads; as a PublishSubject it
     * gives subscribers only the actions sent after they subscribe.
     */
    private val actions = PublishSubject.create<SectionAction>().toSerialized()

    /** The actions that the feed asks the screen showing the section to take. */
    val sectionChangedObservable: Observable<SectionAction> get() = actions

    fun performAction(action: SectionAction) {
        actions.onNext(action)
    }

    /**
     * Copy-on-write so observers may add or remove themselves while setValue is notifying.
     */
    private val observers = CopyOnWriteArrayList<Observer<Section, SectionKey, Any>>()

    fun addObserver(observer: Observer<Section, SectionKey, Any>) {
        // An observer added twice is kept once, so it hears each notice once.
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: Observer<Section, SectionKey, Any>) {
        observers.remove(observer)
    }

    /** Tells the observers the [value] of [key]. */
    fun setValue(key: SectionKey, value: Any?) {
        // Calls each observer in turn on the caller's thread, before returning.
        observers.forEach { it.onNotify(this, key, value) }
    }

    /** What the server tells of the section beside its TOC entry. */
    class Meta {
        var mastheadLogoLight: String? = null
        var mastheadLogoDark: String? = null
        var numbered = false
        var topicImage: Image? = null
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
        var magazineVisibility: MagazineVisibility? = null
        var isCanAddToFlipboard = false
        var canShare = false
        var isMember = false
        var joinTarget: String? = null
        var reason: String? = null
        var reasonSimple: String? = null
        var sponsoredAuthor: FeedItem? = null
        var adHints: List<AdUnit>? = null
        var sourceURL: String? = null
        var videoIcon: String? = null
        var noItemsText: String? = null
        var dynamicFeed = false
        var rootTopic: String? = null
        var profileSectionLink: FeedSectionLink? = null
        var prominenceOverrideType: String? = null
        var lastShownFollowDiscoveryTimeMillis = 0L
        var mastHeadAvatarLight: String? = null
    }

    /** What [FeedUpdater] tells of a fetch of the section, in this order. */
    sealed class SectionEvent(val isLoadMore: Boolean) {
        /**
         * A fetch's events, from trigger to end, carry isLoadMore so a view can tell a next page
         * from a first load.
         */
        class FetchTriggered(isLoadMore: Boolean) : SectionEvent(isLoadMore)
        class FetchStarted(isLoadMore: Boolean) : SectionEvent(isLoadMore)
        /**
         * One event per item of the fetch, in feed order.
         */
        class Item(isLoadMore: Boolean, val item: FeedItem) : SectionEvent(isLoadMore)
        class MetadataProcessed(isLoadMore: Boolean) : SectionEvent(isLoadMore)
        class FetchEnded(isLoadMore: Boolean) : SectionEvent(isLoadMore)
        /**
         * The cause may be null.
         */
        class Error(isLoadMore: Boolean, val throwable: Throwable?) : SectionEvent(isLoadMore)
        /** The section's service wants the user to sign in again, for [message]. */
        class Relogin(val message: String?) : SectionEvent(false)
        /**
         * A single shared instance, so listeners can match it by identity.
         */
        object Updated : SectionEvent(false)
        /** A refresh of the section finished, with what it fetched. */
        class Refreshed(val result: FetchResult) : SectionEvent(false)
    }

    /** The values a section's observers are told of. */
    enum class SectionKey {
        /**
         * IN_PROGRESS comes from isUpdating; the other keys come through setValue calls from
         * outside.
         */
        IN_PROGRESS, END_UPDATE, EXCEPTION, ACCEPT_INVITE;

        /**
         * Only END_UPDATE counts as the end of an update.
         */
        fun isEndMessage() = this == END_UPDATE
    }

    sealed class SectionAction {
        /**
         * Sent through performAction to whichever screen subscribed to sectionChangedObservable.
         */
        class AcceptInvite(val invite: Invite) : SectionAction()
    }

    /** News of a section for every screen, on [globalEvents]. */
    sealed class SectionNotification(val section: Section) {
        /**
         * Carries the section itself, so a listener can match it with equals against the sections
         * it shows.
         */
        class ItemsChanged(section: Section) : SectionNotification(section)
        class MembershipChanged(section: Section) : SectionNotification(section)
    }

    companion object {
        const val COVER_STORIES_ID = "auth/flipboard/coverstories"
        /**
         * isSynthetic tests ids against this prefix.
         */
        const val SYNTHETIC_PREFIX = "flipboard/synthetic/"

        /**
         * Lives in the companion, so one bus serves all sections and screens.
         */
        val globalEvents = EventBus<SectionNotification>()

        /** The two ids name the same section, whether or not they are URL-encoded. */
        @JvmStatic
        fun idsMatch(id: String?, otherId: String?) = id != null && otherId != null && Uri.decode(id) == Uri.decode(otherId)
    }

    /** Authors and sources can be muted in any section but the user's own. */
    val isMutable: Boolean get() = !isOwnedBy(FlipboardManager.instance.user)
    // Read by the follow button and the board editor (mags)
    /** The ad metrics of the promoted section this one was opened from, if any. */
    var adMetricValues: flipboard.model.AdMetricValues? = null

    /**
     * A null id never matches.
     */
    fun containsRemoteId(id: String?) = idsMatch(remoteId, id)

    /** Cover stories and the app's synthetic sections can't be followed. */
    val isFollowable get() = !isCoverStories && !isSynthetic

    /** The cover stories, which the app picks for the user. */
    val isCurated get() = isCoverStories

    /** Boards made from sources, whose title and sources the owner edits. */
    fun hasEditMenu() = boardId != null && tocSection.rootTopic == null

    /** Boards made around a topic, which the owner customizes. */
    fun isTopicBoard() = boardId != null && tocSection.rootTopic != null

    /** Sections the server fills around a root topic. */
    fun isSmartBoard() = meta.rootTopic != null

    /** The topics of the board, for the usage of its editor. */
    val subsections: List<flipboard.model.TopicInfo>? get() = tocSection.rootTopic?.let { listOf(it) }
    /* Members the favorites, the home carousel and the feed updater use. */
    /** One of the user's favorites: a page of the home carousel. */
    var isFavorite = false

    /** The ad that led to the section and the section it was opened from, for usage events. */
    var adId = 0L
    /**
     * Kept beside adId for usage events; null when the section was not opened from an ad.
     */
    var adType: String? = null
    /**
     * Null when the section was not opened from another one.
     */
    var referringSectionId: String? = null

    /**
     * Compares with the feed type "subtopic", which none of the other type checks use.
     */
    fun isSubtopic() = feedType == "subtopic"

    /** The section's service asked the user to sign in again before it serves the feed. */
    var isLoginRequested = false
        /**
         * Only requestLogin sets it; nothing here clears it.
         */
        private set

    fun requestLogin() {
        isLoginRequested = true
    }

    /** A board the user just made. */
    var isNewlyCreated = false

    /** A board whose feed was not fetched yet. */
    fun needsSync() = isBoard && !isItemsLoaded
    /** Items the app put into the feed itself (similar articles), beside the server's. */
    val mutableItems: MutableList<FeedItem> = CopyOnWriteArrayList()

    /** The section this one is a subsection of, when it was opened from its parent. */
    var parent: Section? = null

    /** The section has items already, so its screen shows them without waiting for a refresh. */
    val isSaved get() = isItemsLoaded

    /** Topic spaces are read as a vertical (NGL) feed; other sections flip. */
    fun isRemote() = isTopic

    /** Topic spaces show their subsections as tabs. */
    val isTabbed get() = isTopic

    /** A package (storyboard): its cover and its own actions show in the feed. */
    val isPackage get() = feedType == "storyboard"
    /**
     * Also decides hasProfileHeader and the round avatar that hasSquareImage gives to profiles.
     */
    val isProfile get() = feedType == "profile"
    /**
     * Compares with the feed type "community".
     */
    val isCommunityGroup get() = feedType == "community"

    /** How the section's vertical feed shows its header, when the server sent one. */
    var nglFeedConfig: flipboard.model.NglFeedConfig? = null

    /**
     * Read from the TOC entry each time, so it follows changes made there.
     */
    val isPrivate get() = tocSection._private
    /* Members the edit-home sheet reads. */
    /** A board or topic gathering subtopics, which the personalize sheet lets the user keep or drop. */
    val isPersonalizable get() = tocSection.subsections.isNotEmpty()

    /** The app can't change it: a feed of another service than Flipboard, or one the app made itself. */
    val isReadOnly get() = isSynthetic || FlipboardManager.instance.hasAccountFor(remoteId)

    /** Boards, which their maker can delete. */
    val isDeletable get() = boardId != null

    /** The name of the person whose section (a profile) it is, when the feed told it. */
    val displayName: String? get() = meta.authorDisplayName
    /**
     * Null and empty names both count as missing.
     */
    val hasDisplayName get() = !displayName.isNullOrEmpty()

    /** People's sections (profiles) show a round avatar; the others' images are square. */
    val hasSquareImage get() = !isProfile

    /** This build is the app itself, not its Briefing edition, so no section has a Briefing of its own. */
    fun hasBriefing() = false

    /** The magazine's contributors (the owner's and the others' entries), once told. */
    var contributors: List<flipboard.model.Commentary>? = null

    /** Takes [contributor] off the magazine [magazineTarget] on the server, then out of [contributors]; [observer] hears how it went. */
    fun removeContributor(magazineTarget: String, contributor: flipboard.model.Commentary, observer: Flap.TypedResultObserver<Map<String, Any>>) {
        // The request runs on an IO thread; the observer is called on the thread the reply arrives
        // on, and a null contributors list stays null.
        FlipboardManager.instance.flapClient.api.removeContributor(magazineTarget, contributor.userid)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({ result ->
                contributors = contributors?.minus(contributor)
                // The local list changes before the observer hears of success, so the observer
                // already sees the contributor gone.
                observer.notifySuccess(result)
            }, { observer.notifyFailure(it.message) })
    }

    /** The section as usage events name it (the "esn" of a share). */
    val analyticsId: String get() = remoteId

    /** The profile section of [account]. */
    constructor(account: Account) : this("flipboard/user%2F" + account.userId, "profile", account.name, account.service, account.profileImageUrl, false)

    /** Keeps the user's sections, this one among them, on the device. */
    fun save() = FlipboardManager.instance.user.persistSections()
    /* Members the flip view's pages (SectionPaginator) read. */
    /** The section's id, as the paginator and the ad server call it. */
    val sectionId: String get() = remoteId
    /** The last fetch reached the end of the feed. */
    val isAtEnd get() = isReachedEnd
    /**
     * True between a fetch's start and end, as isUpdating tracks it.
     */
    val isFetching get() = isUpdating
    /**
     * Same answer as hasMoreItems: false when the server ruled out more pages or gave no next key.
     */
    fun canFetchMore() = hasMoreItems()
    /** Made on the client: its items are all there, with nothing to fetch. */
    val isLocal get() = isSynthetic
    /** The server gave a no-items status for it (FeedUpdater): it has nothing to show. */
    var isUnavailable = false
    /** A section of one linked item: its pages hold that item alone. */
    val isSinglePage get() = remoteId.contains("singleurl")
    /** The feed ended without the server saying it never loads more, so a tap may load more. */
    val isTapToReload get() = !neverLoadMore
    /** A profile's first page shows the profile's header above its items. */
    fun hasProfileHeader() = isProfile
    /** A section with a masthead shows it in the space above its first page. */
    fun fillsEmptySpace() = meta.mastheadLogoLight != null
    /** The service the feed comes from. */
    val source: String? get() = service
    /** The user took it off the lists of home. */
    var isHidden = false

    /** The items are kept in memory for the process's life, so the pages saved with them find them here. */
    fun prepareForRestore() {}

    /**
     * Same as save: it persists all of the user's sections, not only this one.
     */
    fun persist() = save()
}
