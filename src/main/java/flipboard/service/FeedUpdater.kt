/*
 * Fetches feed items from the server and applies them to Section objects. It can refresh several
 * sections with one request, or load the next page of a single section. Both paths parse the
 * response body into a stream of FeedItem, drop items without a type and sidebar groups without
 * children, and stop after a reset-user meta item. User-metadata items are held back in an
 * UpdateResults, which is applied to the User when the stream completes. Each remaining item goes
 * through processItem, which handles invites, end-of-stream and section-info meta items, sidebar
 * items and regular items, collecting regular items in a FetchResult and posting events on the
 * section's itemEventBus. For a refresh, one published stream is split per section by sectionID
 * and connected only after every section has subscribed.
 */
package flipboard.service

import app.ads.CrashReporter
import app.ads.DfpAdHelper
import app.ads.FlipLogger
import app.ads.ViewContextUtils
import experiments.ExperimentLogger
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.StoryboardHelper
import flipboard.io.SectionCleaner
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.toolbox.usage.UsageEvent
import json.JsonIterator
import json.JsonParsers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import observers.ErrorHandler
import util.ObservableUtils
import util.EncodingUtils
import util.Observer
import android.text.Html
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.observables.ConnectableObservable
import retrofit2.HttpException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * The only mutable state kept here is the task id counter. Per-request state (UpdateResults,
 * FetchResult, first-item flags) lives in locals captured by the Rx lambdas of a single call, so
 * concurrent requests do not share it.
 */
object FeedUpdater {
    /**
     * Every message is prefixed with its task id so lines from overlapping requests can be told
     * apart; ">>" and "<<" mark the begin and end of a request.
     */
    val logger = FlipLogger.getOrCreate("updateFeed")

    /**
     * Content type of the refresh request body, which is a form-encoded list of "item=..." pairs
     * built in refreshSections.
     */
    private val formMediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()

    /**
     * The checks run in order and the first match decides. Because a section being updated is
     * refused here and isUpdating is set before a request starts, a second refresh or load-more of
     * the same section is skipped while one is running.
     */
    private fun canUpdateSection(
        taskId: Long,
        user: User,
        section: Section,
        isLoadMore: Boolean
    ): Boolean {
        // Don't update sections that aren't server-managed
        if (section.isSynthetic) {
            logger.d { "[$taskId]     [${section.debugName}] skipping section (section is synthetically created on the client; it should never be updated)" }
            return false
        }
        // Don't concurrently update sections
        if (section.isUpdating) {
            logger.d { "[$taskId]     [${section.debugName}] skipping section (another update request for this section is already in progress)" }
            return false
        }
        // Don't load more for sections already at end
        if (isLoadMore && section.isReachedEnd) {
            logger.d { "[$taskId]     [${section.debugName}] skipping section (trying to load more items, but already reached end of feed)" }
            // The flag is cleared even though this call is skipped, so a later load-more of the
            // same section passes this check.
            section.isReachedEnd = false
            return false
        }
        // Don't update sections from services the user hasn't logged in to
        if (FlipboardManager.instance.hasAccountFor(section.sectionId) && !user.hasServiceLogin(section.sectionId)) {
            logger.d { "[$taskId]     [${section.debugName}] skipping section (not logged in to section's service account)" }
            return false
        }
        return true
    }

    /**
     * Resets the user when the item is a meta item asking for it. Returns true in that case.
     */
    private fun processResetUserItem(taskId: Long, item: FeedItem) : Boolean {
        if (item.type?.startsWith("meta") == true && item.action == ACTION_RESET_USER) {
            logger.d { "[$taskId]     resetting user" }
            FlipboardManager.instance.resetUser()
            return true
        }
        return false
    }

    /**
     * Runs only from doOnComplete, so a stream ending in an error applies neither change. A
     * non-zero revision takes precedence: with revision 5 and userIdChanged true, only
     * stateRevision is set and no update is queued.
     */
    private fun updateUserState(taskId: Long, user: User, updateResults: UpdateResults) {
        // apply any user state revision found in meta data items
        if (updateResults.revision != 0) {
            logger.d { "[$taskId]     checking for new user state revision" }
            user.stateRevision = updateResults.revision
        }
        // or an updated user ID
        else if (updateResults.userIdChanged && user.isUserIdPending) {
            logger.d { "[$taskId]     updating to new user ID in user state" }
            user.queueUpdate(null)
        }
    }

    /**
     * The iterator is created here, but items are only read once the returned observable is
     * subscribed to.
     */
    private fun parseFeedItems(responseBody: ResponseBody): Observable<FeedItem> {
        val itemIterator: JsonIterator<FeedItem> = JsonParsers.gson(responseBody.charStream(), FeedItem::class.java)

        return ObservableUtils.subscribeOnIo<FeedItem>(Observable.create<FeedItem> { emitter ->
            emitItems(itemIterator, emitter)
        })
    }

    /**
     * Observable.create routes any exception thrown in this block, other than the one caught
     * below, to onError.
     */
    private fun emitItems(itemIterator: JsonIterator<FeedItem>, emitter: ObservableEmitter<FeedItem>) {
        // The emitter runs its cancellable when it is disposed, and RxJava does that after
        // onComplete and onError as well as on downstream disposal, so the iterator is closed in
        // each of these cases.
        emitter.setCancellable {
            closeIterator(itemIterator)
        }

        while (itemIterator.hasNext()) {
            try {
                emitter.onNext(itemIterator.next())
            } catch (e: NoSuchElementException) {
                logger.i(e) { "Could not parse json properly" }
            }
        }

        emitter.onComplete()
    }

    private fun closeIterator(itemIterator: JsonIterator<FeedItem>) {
        itemIterator.close()
    }

    /**
     * Both counts are read from the config on every access, so a config change takes effect with
     * the next request.
     */
    private val initialItemCount: Int
        get() = AppConfig.getConfig().feedFetchInitialItemCount

    private val loadMoreItemCount: Int
        get() = AppConfig.getConfig().feedFetchLoadMoreItemCount

    /**
     * Post-increment returns the current value and stores the next one; with the counter at 10
     * this returns 10 and leaves 11.
     */
    @Synchronized // task ids may be requested from several threads
    private fun nextTaskId(): Long {
        return taskIdCounter++
    }

    /**
     * Returns true for every item of type "userMetadata", even one whose user field is null, so
     * the calling filters always drop such items. With state revisions the new revision is only
     * recorded in updateResults and is applied when the stream completes, while services are set
     * at once. Without revisions, only a positive userid is adopted.
     */
    private fun processUserMetaData(
        taskId: Long,
        user: User,
        item: FeedItem,
        updateResults: UpdateResults
    ): Boolean {
        if (item.isType("userMetadata")) {
            logger.d { "[$taskId]     processing user meta data" }
            val userServices = item.user
            if (userServices != null) {
                if (user.hasStateRevisions()) {
                    // remember the state revision changes encountered for commit at feed completion
                    userServices.stateRevisions?.user?.let {
                        // The recorded value overwrites any revision seen earlier in the same
                        // stream, so the last one wins.
                        updateResults.revision = it.toInt()
                        logger.d { "[$taskId]     processing user meta data - discovered new user state revision" }
                    }
                    user.setServices(userServices.myServices)
                } else if (userServices.userid > 0) {
                    logger.d { "[$taskId]     processing user meta data - found new user ID: ${userServices.userid}" }
                    user.setUserId(userServices.userid.toString())
                    updateResults.userIdChanged = true
                }
                ExperimentLogger.log(userServices.experiments)
            }
            return true
        }
        return false
    }

    /**
     * Treats HTTP error responses and connection, DNS, timeout and TLS failures as network errors.
     * A null throwable is not one, so a null error is still reported by the error handlers below.
     */
    private fun isNetworkException(e: Throwable?): Boolean {
        return e is HttpException ||
                (e is UnknownHostException ||
                        e is SocketException ||
                        e is SocketTimeoutException ||
                        e is SSLException)
    }

    /**
     * In a refresh this runs after mergeExistingItem, so abbreviated items that matched a cached
     * item have a type by then; only the unmatched ones are dropped by the first check.
     */
    private fun shouldProcessItem(taskId: Long, item: FeedItem): Boolean {
        if (item.type == null) {
            logger.d { "[$taskId]     skipping item (item has no type, may be the end-of-stream item)" }
            return false
        }

        if (item.isSidebar() && item.sidebarType == "group" && item.items == null) {
            logger.d { "[$taskId]     skipping item (item is a sidebar group, but has no child items)" }
            return false
        }

        return true
    }

    /**
     * pageKey defaults to the section's nextPageKey. Nothing is fetched when the key is null or
     * blank, when the server has asked for a refresh, or when canUpdateSection refuses the
     * section.
     */
    @JvmStatic
    @JvmOverloads
    fun loadMoreSection(section: Section, isNgl: Boolean, pageKey: String? = section.nextPageKey) {
        val taskId = nextTaskId()
        logger.d { "[$taskId] >> LOAD-MORE BEGIN" }
        val user = FlipboardManager.instance.user

        if (pageKey.isNullOrBlank()) {
            logger.d { "[$taskId] << LOAD-MORE END (aborted, pageKey is null or blank)" }
        } else if (section.isRefreshRequired) {
            logger.d { "[$taskId] << LOAD-MORE END (aborted, section refresh is required by server)" }
        } else if (canUpdateSection(taskId, user, section, true)) {
            logger.d { "[$taskId]     [${section.debugName}] loading more for section, pageKey: $pageKey, remote ID: ${section.remoteId}" }

            // isUpdating is set before subscribing. It is cleared at end of stream in processItem
            // or, at the latest, in onLoadMoreComplete.
            section.isReachedEnd = false
            section.isUpdating = true
            val limit = loadMoreItemCount
            val urlEncodedPageKey: String? = EncodingUtils.encode(pageKey)
            val updateResults = UpdateResults()
            // The fetch starts with the section's current items, so appended items continue their
            // numbering: with 20 items, the first new item gets positionInFeed 20, and
            // setTrailingItems at end of stream receives old and new items together.
            val fetch = FetchResult(section.items.toMutableList(), false)

            val m = FlipboardManager.instance.flapClient.api.updateFeedPage(section.remoteId, limit, urlEncodedPageKey, isNgl)
            // Filtering typeless items comes before takeUntil, and takeUntil comes before the
            // metadata filter, so a reset item is acted on only if it has a type and still ends
            // the stream before later metadata items can be recorded.
            ObservableUtils.subscribeOnIo<ResponseBody>(m)
                .flatMap { parseFeedItems(it) }
                .filter { shouldProcessItem(taskId, it) }
                .takeUntil { processResetUserItem(taskId, it) }
                .filter { !processUserMetaData(taskId, user, it, updateResults) }
                .doOnSubscribe { onLoadMoreFetchTriggered(section, taskId, it) }
                .doOnNext(object : Consumer<FeedItem> {
                    // FetchStarted is posted on the first item that survives the filters, not on
                    // subscription. A response with no usable items never posts FetchStarted, but
                    // FetchEnded is still posted from doFinally.
                    private var firstUsable = true

                    override fun accept(item: FeedItem) {
                        if (firstUsable) {
                            firstUsable = false
                            logger.d { "[$taskId]     [${section.debugName}] FETCH_STARTED (itemCount=${section.items.size})" }
                            section.itemEventBus.post(Section.SectionEvent.FetchStarted(true))
                        }
                    }
                })
                .doOnNext { onLoadMoreItem(taskId, user, section, fetch, it) }
                .doOnComplete { onLoadMoreFetchComplete(taskId, user, updateResults) }
                .doOnError { onLoadMoreError(limit, urlEncodedPageKey, section, fetch, taskId, it) }
                .doFinally { onLoadMoreComplete(section, user, fetch, taskId) }
                .subscribe(ErrorHandler())
        } else {
            logger.d { "[$taskId] << LOAD-MORE END (no sections to load more)" }
        }
    }

    /**
     * The boolean in each SectionEvent is true on this load-more path and false on the refresh
     * path.
     */
    private fun onLoadMoreFetchTriggered(section: Section, taskId: Long, disposable: Disposable) {
        logger.d { "[$taskId]     [${section.debugName}] FETCH_TRIGGERED" }
        section.itemEventBus.post(Section.SectionEvent.FetchTriggered(true))
    }

    private fun onLoadMoreItem(taskId: Long, user: User, section: Section, fetch: FetchResult, item: FeedItem) {
        // isLoadMore is true and showRelogin is false, so a relogin end-of-stream item during
        // load-more requests a login but posts no Relogin event.
        processItem(taskId, user, item, section, true, false, fetch)
    }

    private fun onLoadMoreFetchComplete(taskId: Long, user: User, updateResults: UpdateResults) {
        updateUserState(taskId, user, updateResults)
    }

    /**
     * Nothing is reported while offline. When connected, a network error such as a socket timeout
     * is reported only if the config flag is on, while any other error, for example a parse
     * failure, is always reported. Setting notifiedFetchEnd stops onLoadMoreComplete from also
     * posting FetchEnded.
     */
    private fun onLoadMoreError(limit: Int, pageKey: String?, section: Section, fetch: FetchResult, taskId: Long, e: Throwable?) {
        val network = FlipboardManager.instance.networkManager

        if (!network.isConnected()) {
            logger.d { "[$taskId]     [${section.debugName}] NETWORK UNAVAILABLE (connected=${network.isConnected()})" }
        } else {
            logger.d(e) { "[$taskId]     [${section.debugName}] EXCEPTION" }

            // Network errors are only reported when the config asks for it
            if (AppConfig.getConfig().logUpdateFeedFailuresCausedByNetworkErrors || !isNetworkException(e)) {
                CrashReporter.logNonFatal(IllegalStateException("Feed load-more failed", e),
                        "limit=$limit\npageKey=$pageKey\nsectionId=${section.sectionId}")
            }
        }

        section.setValue(Section.SectionKey.EXCEPTION, e)
        section.setValue(Section.SectionKey.END_UPDATE, false)
        section.itemEventBus.post(Section.SectionEvent.Error(true, e))
        fetch.notifiedFetchEnd = true
    }

    /**
     * Runs from doFinally after completion, error or disposal, so isUpdating is cleared even when
     * no end-of-stream item arrived. It runs after doOnComplete, so user.commit() sees any state
     * applied by updateUserState.
     */
    private fun onLoadMoreComplete(section: Section, user: User, fetch: FetchResult, taskId: Long) {
        section.markUpdateComplete()
        section.isUpdating = false

        // commit updated user data
        user.commit()

        logger.d { "[$taskId] << LOAD-MORE END (section load-more completed!)" }
        // FetchEnded is posted here only when neither an end-of-stream item nor an error has
        // already posted its own end event.
        if (!fetch.notifiedFetchEnd) {
            section.setValue(Section.SectionKey.END_UPDATE, false)
            section.itemEventBus.post(Section.SectionEvent.FetchEnded(true))
            fetch.notifiedFetchEnd = true
        }
    }

    /**
     * Applies a single item of the feed stream to the section: meta items, sidebar items or regular items.
     */
    private fun processItem(
        taskId: Long,
        user: User,
        item: FeedItem,
        section: Section,
        isLoadMore: Boolean,
        showRelogin: Boolean,
        fetch: FetchResult
    ) {
        // Meta items take one of two branches: end-of-stream items, or items that carry section
        // info. An invite is handled first in either case.
        if (item.type?.startsWith("meta") == true) {
            item.invite?.let {
                // An invite is acted on only when it has both a token and a target magazine.
                if (it.inviteToken != null && it.magazineTarget != null) {
                    logger.d { "[$taskId]     [${section.debugName}] processing magazine contributor invite" }
                    UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.section_id, section.sectionId)
                        .set(UsageEvent.CommonEventData.magazine_id, it.magazineTarget)
                        .submit()
                    section.setValue(Section.SectionKey.ACCEPT_INVITE, it)
                    section.performAction(Section.SectionAction.AcceptInvite(it))
                }
            }
            if (item.eos) {
                // Only a refresh clears the server's refresh request; a load-more leaves it set,
                // so loadMoreSection keeps aborting until a refresh runs.
                if (!isLoadMore) {
                    section.isRefreshRequired = false
                }
                if (item.action != null) {
                    // In the action branch the fetched items are not handed to the section and
                    // nextPageKey is left unchanged. Unknown actions are ignored.
                    when (item.action) {
                        ACTION_RELOGIN -> {
                            section.requestLogin()
                            if (showRelogin) {
                                section.itemEventBus.post(Section.SectionEvent.Relogin(item.message?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() }))
                            }
                        }
                        ACTION_REFRESH -> section.isRefreshRequired = true
                        else -> {/* ignore */
                        }
                    }
                } else {
                    section.meta.noItemsText = item.noItemsText
                    // For a load-more the list holds the old items followed by the new ones; for a
                    // refresh it holds only the new ones.
                    section.setTrailingItems(fetch.resultItems)
                    section.nextPageKey = item.pageKey
                    // -1 is the only noItemStatus value treated as available; any other value
                    // marks the section unavailable and also stops further load-more.
                    section.isUnavailable = item.noItemStatus != -1
                    if (item.neverLoadMore || item.noItemStatus != -1) {
                        section.neverLoadMore = true
                        // The next page key is kept only when section.hasLoadMorePage() is true.
                        if (!section.hasLoadMorePage()) {
                            section.nextPageKey = null
                        }
                    }
                    if (!isLoadMore) {
                        // Only a refresh turns canLoadMore back on.
                        section.canLoadMore = true
                    }
                    section.notifyChanged()
                }
                // merge the key/values of the end-of-stream item into the section's ad unit
                section.meta.adHints?.let { adHints ->
                    DfpAdHelper.findDfpAdUnit(adHints)?.let {
                        val x = it.kvs
                        if (x != null) {
                            val y = item.kvs
                            if (y != null) {
                                it.kvs = x + y
                            }
                        }
                    }
                }
                // The update is marked complete here, before the stream ends; the doFinally
                // handlers repeat it. notifiedFetchEnd keeps them from posting a second
                // FetchEnded.
                section.markUpdateComplete()
                section.isUpdating = false
                logger.d { "[$taskId]     [${section.debugName}] FETCH_ENDED (EOF = ${section.isEof()}, neverLoadMore=${item.neverLoadMore}, noItemStatus=${item.noItemStatus}, itemCount=${section.items.size})" }
                section.itemEventBus.post(Section.SectionEvent.FetchEnded(isLoadMore))
                // END_UPDATE is true for a refresh and false for a load-more, matching the values
                // set by the error and completion handlers.
                section.setValue(Section.SectionKey.END_UPDATE, !isLoadMore)
                fetch.notifiedFetchEnd = true
            } else {
                val section_info = item.section
                if (section_info != null) {
                    // clear the stored section when its remote id changed
                    val oldTocSection = section.tocSection
                    if (oldTocSection.remoteid != section_info.remoteid) {
                        SectionCleaner.clear(section)
                    }
                    user.queueUpdate { updateSectionInfo(section_info, section, oldTocSection) }
                    with (section.meta) {
                        mastheadLogoLight = section_info.mastheadLogoLight
                        mastheadLogoDark = section_info.mastheadLogoDark
                        numbered = section_info.enumerated
                        topicImage = section_info.brick
                        magazineContributorsCanInviteOthers = section_info.magazineContributorsCanInviteOthers
                        contentService = section_info.contentService
                        partnerId = section_info.partnerId
                        ecommerceCheckoutURL = section_info.ecommerceCheckoutURL
                        campaignTarget = section_info.campaignTarget
                        authorDisplayName = section_info.authorDisplayName
                        authorUsername = section_info.authorUsername
                        authorImage = section_info.authorImage
                        verifiedType = section_info.verifiedType
                        magazineTarget = section_info.magazineTarget
                        // Visibility is the only field kept when the new value is null; every
                        // other field is overwritten even with null.
                        section_info.magazineVisibility?.let {
                            magazineVisibility = it
                        }
                        isCanAddToFlipboard = section_info.canAddToFlipboard
                        canShare = section_info.canShare
                        isMember = section_info.isMember
                        authorDescription = section_info.authorDescription
                        joinTarget = section_info.joinTarget
                        reason = section_info.reason
                        reasonSimple = section_info.reasonSimple
                        sponsoredAuthor = section_info.sponsoredAuthor
                        adHints = section_info.adhints
                        sourceURL = section_info.sourceURL
                        videoIcon = section_info.videoIcon
                    }
                    section.noContentDisplayStyle = section_info.noContentDisplayStyle
                    section.notifyChanged()
                    logger.d { "[$taskId]     [${section.debugName}] SECTION_METADATA_PROCESSED" }
                    section.itemEventBus.post(Section.SectionEvent.MetadataProcessed(isLoadMore))
                }
            }
        } else if (item.isSidebar()) {
            logger.d { "[$taskId]     [${section.debugName}] SIDEBAR_ITEM (type: ${item.sidebarType}, group ID: ${item.groupId})" }
            // Sidebar items are not added to resultItems, so they do not shift positionInFeed of
            // regular items.
            section.addSidebarItem(item)
        } else {
            // The item's position is the index it is about to take in resultItems; it is set
            // before prepareItem so group children copy it. With 3 collected items, this item and
            // its children get position 3.
            item.positionInFeed = fetch.resultItems.size
            prepareItem(item)

            fetch.resultItems.add(item)

            // The contains scan and the child loop run only when logging is enabled. s is the
            // 1-based count after the add, and children are numbered from 1, for example "ITEM
            // #4-2".
            if (logger.isEnabled()) {
                val s = fetch.resultItems.size
                logger.d {
                    "[$taskId]     [${section.debugName}] ITEM #$s: <${item.type}> ${item.id}" +
                            if (section.items.contains(item)) " (abbrev.)" else ""
                }
                val xs = item.items
                if (xs != null && !xs.isEmpty()) {
                    var i = 0
                    for (x in xs) {
                        val index = i + 1
                        logger.d { "[$taskId]     [${section.debugName}] ITEM #$s-$index: <${x.type}> ${x.id}" }
                        i = index
                    }
                }
            }

            section.itemEventBus.post(Section.SectionEvent.Item(isLoadMore, item))

            // Once false it stays false. While true it becomes whatever containsTocItem returns
            // for this item, so it turns false at the first regular item the section does not
            // contain.
            if (fetch.shouldFindNewTocItem) {
                fetch.shouldFindNewTocItem = section.containsTocItem(item)
            }
        }
    }

    /**
     * Copies the new section info into the TOC section.
     *
     * @return true if any of the copied values changed and [Section.isPendingRefresh] is set.
     */
    private fun updateSectionInfo(newSectionInfo: FeedSection, section: Section, tocSection: TocSection): Boolean {
        // remoteid, service, title, description, image, userid and feedType are copied only when
        // the new value is non-null, while _private and isBlockingAuthor are always copied. After
        // the first field, each step ORs in whether its field differed. The result is true only if
        // something changed and the section is pending a refresh; changing the title from "A" to
        // "B" with no pending refresh still copies the title but returns false.
        var reloadItems = newSectionInfo.remoteid?.let {
            val reloadItems = tocSection.remoteid != it
            tocSection.remoteid = it
            reloadItems
        } ?: false

        reloadItems = newSectionInfo._private.let {
            val reloadItems = reloadItems || tocSection._private != it
            tocSection._private = it
            reloadItems
        }

        reloadItems = newSectionInfo.service?.let {
            val reloadItems = reloadItems || tocSection.service != it
            tocSection.service = it
            reloadItems
        } ?: reloadItems

        reloadItems = newSectionInfo.isBlockingAuthor.let {
            val reloadItems = reloadItems || tocSection.isBlockingAuthor != it
            tocSection.isBlockingAuthor = it
            reloadItems
        }

        reloadItems = newSectionInfo.title?.let {
            val reloadItems = reloadItems || tocSection.title != it
            tocSection.title = it
            reloadItems
        } ?: reloadItems

        reloadItems = newSectionInfo.description?.let {
            val reloadItems = reloadItems || tocSection.description != it
            tocSection.description = it
            reloadItems
        } ?: reloadItems

        reloadItems = newSectionInfo.image?.let {
            val reloadItems = reloadItems || tocSection.imageUrl != it
            tocSection.imageUrl = it
            reloadItems
        } ?: reloadItems

        reloadItems = newSectionInfo.userid?.let {
            val reloadItems = reloadItems || tocSection.userid != it
            tocSection.userid = it
            reloadItems
        } ?: reloadItems

        reloadItems = newSectionInfo.feedType?.let {
            val reloadItems = reloadItems || tocSection.feedType != it
            tocSection.feedType = it
            reloadItems
        } ?: reloadItems

        if (reloadItems && section.isPendingRefresh) {
            return true
        }

        return false
    }

    @JvmStatic
    @JvmOverloads
    fun refreshSection(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean, limitOverride: Int = -1, coverSectionsIds: List<String>? = null, extraParams: Map<String, Any> = emptyMap(), activityToBindTo: FlipboardActivity? = null): Boolean {
        // Refreshes a single section with no section or feed observer.
        return refreshSections(listOf(section), wasAutoRefresh, isNgl, limitOverride, coverSectionsIds, extraParams, null, null, activityToBindTo)
    }

    /**
     * Refreshes the given sections with a single request. Returns true if a refresh was started.
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSections(
            sectionsToUpdate: Collection<Section>,
            wasAutoRefresh: Boolean,
            isNgl: Boolean,
            limitOverride: Int = -1,
            coverSectionsIds: List<String>? = null,
            extraParams: Map<String, Any> = emptyMap(),
            sectionObserver: Observer<Section, Section.SectionKey, Any>? = null,
            updateFeedObserver: io.reactivex.Observer<List<Section>>? = null,
            activityToBindTo: FlipboardActivity? = null): Boolean {

        val user = FlipboardManager.instance.user
        // Returns without starting anything and without calling updateFeedObserver when the uid is
        // "0" while logged in.
        if (user.uid == "0" && FlipboardManager.instance.isLoggedIn) {
            return false
        }

        val taskId = nextTaskId()
        logger.d { "[$taskId] >> REFRESH BEGIN" }

        // Only automatic refreshes are stopped by on-demand data; the observer still gets
        // onComplete so it is not left waiting.
        if (wasAutoRefresh && FlipboardManager.instance.networkManager.isOnDemandData) {
            logger.d { "[$taskId] << REFRESH END (aborted, mobile data usage set to 'on-demand')" }
            updateFeedObserver?.onComplete()
            return false
        }

        // 1. Select the sections that can be updated

        val sectionsToQueryForUpdate: List<Section> = sectionsToUpdate.filter {
            canUpdateSection(taskId, user, it, false)
        }

        if (sectionsToQueryForUpdate.isEmpty()) {
            logger.d { "[$taskId] << REFRESH END (no sections to refresh)" }
            updateFeedObserver?.onComplete()
            return false
        }

        // If two sections share a remoteId, the map keeps the last one, and only that one has its
        // flags set and receives items. The ids are joined with commas, for example "a,b".
        val sectionsByRemoteId: Map<String, Section> =
                sectionsToQueryForUpdate.associateBy { it.remoteId }
        val sectionUpdateIds: String =
            sectionsByRemoteId.keys.joinToString(",")

        // 2. Configure items

        val limit = limitOverride.takeIf { it >= 0 } ?: initialItemCount

        val coverSectionsIdsString: String? = coverSectionsIds?.joinToString(",") { it }

        // 3. Collect the existing items, so that abbreviated items in the response can be resolved

        val itemCache = LinkedHashMap<String, FeedItem>()
        for (s in sectionsByRemoteId.values) {
            logger.d { "[$taskId]     [${s.debugName}] refreshing section, wasAutoRefresh: $wasAutoRefresh, limit: $limit, remote ID: ${s.remoteId}" }
            if (sectionObserver != null) {
                // The observer is added before any event of this refresh is posted.
                s.addObserver(sectionObserver)
            }
            s.isReachedEnd = false
            // Flags are set before the request; onRefreshComplete clears them for each section.
            s.isUpdating = true

            val sectionItems: List<FeedItem>
            // Only the first limit items that have an id are cached and listed; items without an
            // id cannot be matched by id.
            sectionItems = s.items.filter { it.id != null }.take(limit)
            for (i in sectionItems) { itemCache[i.id!!] = i }
        }

        // 4. Request body listing the existing items

        val existingItemIds: ByteArray = if (!itemCache.isEmpty()) {
            itemCache.values.joinToString(
                    separator = "&item=",
                    prefix = "item="
            ) {
                // Each entry is the id followed directly by the item's hashCode read as an
                // unsigned 32-bit number, with no separator. For id "abc" and hashCode -1 the
                // entry is "abc4294967295", and two items give "item=abc4294967295&item=def17".
                it.id + (it.hashCode().toLong() and 0xffffffffL)
            }.toByteArray(Charsets.UTF_8)
        } else {
            ByteArray(0)
        }
        val requestBody = existingItemIds.toRequestBody(formMediaType)

        // 5. Retrieve the items for all sections

        val updateResults = UpdateResults()
        val api = FlipboardManager.instance.flapClient.api
        // The Retrofit observable sends nothing until it is subscribed, which here happens when
        // oneShotObservable connects.
        val feedResponse = api.updateFeedWithCovers(sectionUpdateIds, wasAutoRefresh, limit, coverSectionsIdsString, isNgl, extraParams, requestBody)

        // 6. One shared stream of items, connected once every section has subscribed

        val oneShotObservable: ConnectableObservable<FeedItem> = ObservableUtils.subscribeOnIo<ResponseBody>(ViewContextUtils.bindTo(feedResponse, activityToBindTo))
                .flatMap { parseRefreshResponse(it) }
                .map { mergeExistingItem(itemCache, taskId, it) }
                .filter { shouldProcessRefreshItem(taskId, it) }
                .takeUntil { processResetUserRefreshItem(taskId, it) }
                .filter { filterUserMetaRefreshItem(taskId, user, updateResults, it) }
                .doOnComplete { updateUserState(taskId, user, updateResults) }
                .doFinally { onAllRefreshesComplete(user, taskId) }
                .publish()

        // 7. Process the items of each section

        for ((key, c) in sectionsByRemoteId) {
            // The list held before processing starts; onSectionRefreshed compares the refreshed
            // items with it.
            val sectionItems = c.items
            val fetch = FetchResult(ArrayList<FeedItem>(limit), true)
            // Neither FetchStarted is posted nor neverLoadMore reset for a section that receives
            // no items.
            var isSectionEmpty = true
            ViewContextUtils.bindTo(oneShotObservable, activityToBindTo)
                .filter { isItemInSection(key, it) }
                .doOnSubscribe { onRefreshFetchTriggered(c, taskId, it) }
                .doOnNext {
                    if (isSectionEmpty) {
                        isSectionEmpty = false
                        logger.d { "[$taskId]     [${c.debugName}] FETCH_STARTED (itemCount=${c.items.size})" }
                        c.neverLoadMore = false
                        c.itemEventBus.post(Section.SectionEvent.FetchStarted(false))
                    }
                }
                .concatMap { prepareRefreshItemObservable(it) }
                .doOnNext { onRefreshItem(taskId, user, c, wasAutoRefresh, limit, fetch, it) }
                .doOnComplete { onSectionRefreshed(limit, c, wasAutoRefresh, sectionItems) }
                .doOnError { onRefreshError(wasAutoRefresh, limit, c, key, sectionUpdateIds, fetch, taskId, it) }
                .doFinally { onRefreshComplete(c, fetch, updateFeedObserver, sectionsToQueryForUpdate) }
                .subscribe(ErrorHandler())
        }
        // Connecting after the loop ensures no section misses early items; this starts the
        // request. The true result only means a refresh was started.
        oneShotObservable.connect()
        return true
    }

    /**
     * An abbreviated item has an id but no type. The cached instance is returned with the new
     * sectionID, so the same FeedItem object is reused. Example: {id "x", sectionID "s1"} with "x"
     * cached returns the cached x, now tagged "s1", which passes the type filter.
     */
    private fun mergeExistingItem(itemCache: Map<String, FeedItem>, taskId: Long, item: FeedItem): FeedItem {
        val id = item.id
        // replace abbreviated items by the matching existing items
        if (id != null && item.type == null) {
            val cachedItem = itemCache[id]
            if (cachedItem != null) {
                cachedItem.sectionID = item.sectionID
                return cachedItem
            } else {
                logger.d { "[$taskId]     couldn't find existing item match for abbreviated item ($id)" }
            }
        }
        return item
    }

    private fun shouldProcessRefreshItem(taskId: Long, item: FeedItem): Boolean {
        return shouldProcessItem(taskId, item)
    }

    private fun processResetUserRefreshItem(taskId: Long, item: FeedItem): Boolean {
        return processResetUserItem(taskId, item)
    }

    /**
     * true keeps the item, so every userMetadata item is dropped from the stream.
     */
    private fun filterUserMetaRefreshItem(taskId: Long, user: User, updateResults: UpdateResults, item: FeedItem) = !processUserMetaData(taskId, user, item, updateResults)

    /**
     * Runs once when the shared stream ends by completion, error or disposal; on completion
     * updateUserState has already run.
     */
    private fun onAllRefreshesComplete(user: User, taskId: Long) {
        logger.d { "[$taskId] << REFRESH END (all section refreshes completed!)" }
        user.commit()
    }

    /**
     * Exact string equality, so an item with a null sectionID matches no section.
     */
    private fun isItemInSection(updateId: String, item: FeedItem): Boolean {
        return item.sectionID == updateId
    }

    private fun onRefreshFetchTriggered(section: Section, taskId: Long, disposable: Disposable) {
        logger.d { "[$taskId]     [${section.debugName}] FETCH_TRIGGERED" }
        section.itemEventBus.post(Section.SectionEvent.FetchTriggered(false))
    }

    private fun prepareRefreshItemObservable(item: FeedItem): ObservableSource<FeedItem> {
        // DiscoMod items get follower counts before processing; all other items pass through
        // unchanged.
        return if (item.isDiscoMod) fetchCommentaryForItem(item) else Observable.just(item)
    }

    private fun onRefreshItem(taskId: Long, user: User, section: Section, wasAutoRefresh: Boolean, limit: Int, fetch: FetchResult, item: FeedItem) {
        // The relogin prompt is shown only for a refresh the user started with a positive limit.
        processItem(taskId, user, item, section, false, !wasAutoRefresh && limit > 0, fetch)
    }

    private fun onSectionRefreshed(limit: Int, section: Section, wasAutoRefresh: Boolean, oldSectionItems: List<FeedItem>) {
        // With a limit of 0 nothing is recorded or announced.
        if (limit > 0) {
            section.lastRefreshTime = System.currentTimeMillis()
            section.notifyChanged()
            // The global ItemsChanged notice is sent only when the new items differ from the start
            // of the old list.
            if (!wasAutoRefresh && section.items != oldSectionItems.take(section.items.size)) {
                Section.globalEvents.post(Section.SectionNotification.ItemsChanged(section))
            }
        }
    }

    /**
     * Follows the same reporting rule as onLoadMoreError, but sets END_UPDATE to true and adds the
     * refresh ids to the report.
     */
    private fun onRefreshError(wasAutoRefresh: Boolean, limit: Int, section: Section, updateId: String, sectionUpdateIds: String, fetch: FetchResult, taskId: Long, e: Throwable?) {
        val network = FlipboardManager.instance.networkManager

        if (!network.isConnected()) {
            logger.d { "[$taskId]     [${section.debugName}] NETWORK UNAVAILABLE (connected=${network.isConnected()})" }
        } else {
            logger.d(e) { "[$taskId]     [${section.debugName}] EXCEPTION" }

            // Network errors are only reported when the config asks for it
            if (AppConfig.getConfig().logUpdateFeedFailuresCausedByNetworkErrors || !isNetworkException(e)) {
                CrashReporter.logNonFatal(IllegalStateException("Feed refresh failed", e),
                        "wasAutoRefresh=$wasAutoRefresh\nlimit=$limit\nsectionId=${section.sectionId}\nupdateId=$updateId\nsectionUpdateIds=$sectionUpdateIds")
            }
        }

        section.setValue(Section.SectionKey.EXCEPTION, e)
        section.setValue(Section.SectionKey.END_UPDATE, true)
        section.itemEventBus.post(Section.SectionEvent.Error(false, e))
        fetch.notifiedFetchEnd = true
    }

    /**
     * Runs once per section, so with three sections the feed observer receives onNext with the
     * whole list, and then onComplete, three times. Refreshed is posted even after an error.
     */
    private fun onRefreshComplete(section: Section, fetch: FetchResult, updateFeedObserver: io.reactivex.Observer<List<Section>>?, sections: List<Section>) {
        section.markUpdateComplete()
        section.isUpdating = false
        if (!fetch.notifiedFetchEnd) {
            section.setValue(Section.SectionKey.END_UPDATE, true)
            section.itemEventBus.post(Section.SectionEvent.FetchEnded(false))
            fetch.notifiedFetchEnd = true
        }
        section.itemEventBus.post(Section.SectionEvent.Refreshed(fetch))
        updateFeedObserver?.onNext(sections)
        updateFeedObserver?.onComplete()
    }

    private fun parseRefreshResponse(responseBody: ResponseBody): ObservableSource<FeedItem> {
        return parseFeedItems(responseBody)
    }

    private fun fetchCommentaryForItem(item: FeedItem): Observable<FeedItem> {
        // Children without a section or socialId are skipped; the request is made even when no ids
        // remain.
        val ids = item.items?.mapNotNull { it.section?.socialId } ?: emptyList()

        return FlipboardManager.instance.flapClient.api.getActivity(ids)
                .map { applyCommentaryFollowers(item, it) }
                .onErrorReturn { returnItemOnError(item, it) }
    }

    private fun returnItemOnError(item: FeedItem, throwable: Throwable): FeedItem {
        // the item is kept without follower counts
        return item
    }

    /**
     * Each child section gets the subscriber count of the result whose id equals its socialId, or
     * 0 when none matches. The item is changed in place and the same instance is returned.
     */
    private fun applyCommentaryFollowers(item: FeedItem, commentaryResult: CommentaryResult): FeedItem {
        item.items?.let {
            for (childItem in it) {
                childItem.section?.let { section ->
                    val commentaryItem = commentaryResult.items.firstOrNull { commentaryItem ->
                        childItem.section?.socialId == commentaryItem.id
                    }
                    section.followers = commentaryItem?.subscribersCount ?: 0
                }
            }
        }

        return item
    }

    /**
     * Prepares the item and, for groups and albums, its child items.
     * @param item
     */
    fun prepareItem(item: FeedItem) {
        val items = item.items
        // A group or album whose items list is null takes the else branch.
        if (items != null && (item.isGroup || item.isAlbum)) {
            // Null children are removed before the storyboard is prepared and before each child is
            // prepared and takes its parent's position.
            item.items = items.filterNotNull()

            if (item.isStoryBoard) {
                StoryboardHelper.prepare(item)
            }

            item.items?.forEach {
                prepareItem(it)
                it.positionInFeed = item.positionInFeed
            }
        } else {
            val excerptText = item.excerptText
            // A blank excerpt becomes null before the getters below are touched.
            if (excerptText != null && excerptText.isBlank()) {
                item.excerptText = null
            }

            // the getters compute and keep these values
            item.plainText
            item.strippedExcerptText
        }
    }

    /**
     * Read and incremented only through the synchronized nextTaskId; the ids only tag log
     * messages.
     */
    private var taskIdCounter: Long = 1337L

    /** Refreshes [section] as the flip view's pages ask for it; a [limit] of 0 or less takes the usual item count. */
    @JvmStatic
    fun refresh(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean, limit: Int): Boolean =
        refreshSection(section, wasAutoRefresh, isNgl, if (limit > 0) limit else -1)

    /** Loads the next page of [section]'s feed, as the flip view's pages ask for it. */
    @JvmStatic
    fun fetchMore(section: Section, isNgl: Boolean) = loadMoreSection(section, isNgl)

    /** Handles one [item] of the update [request] of [section], as [FeedItemConsumer] hands it on, and tells [listener]. */
    @JvmStatic
    fun handleFeedItem(startTime: Long, request: FeedUpdateRequest, section: Section, isRefresh: Boolean, limit: Int, listener: FeedUpdateListener, item: FeedItem) {
        // A non-refresh request is handled as a load-more, and the relogin rule matches
        // onRefreshItem. The listener gets the milliseconds elapsed since startTime. This path
        // does not check or change the section's isUpdating flag.
        processItem(request.taskId, request.user, item, section, !isRefresh, isRefresh && !request.wasAutoRefresh && limit > 0, request.fetch)
        listener.onFeedItem(section, item, System.currentTimeMillis() - startTime)
    }

    /**
     * Values compared against the action of meta items: relogin and refresh in end-of-stream
     * items, resetUser in processResetUserItem.
     */
    private const val ACTION_RELOGIN = "relogin"
    private const val ACTION_REFRESH = "refresh"
    private const val ACTION_RESET_USER = "resetUser"
}
