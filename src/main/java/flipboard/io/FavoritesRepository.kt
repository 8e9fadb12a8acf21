/*
 * Keeps the signed-in user's favorites and opt-outs in step with the server and with a file-backed
 * cache. fetchFavorites reads the cached list and its version, and calls the server when nothing
 * is cached or the cache is older than the stored version. It then turns each FeedSection into a
 * Section and records it in the in-memory sections set, which the lookup helpers read. Add, move
 * and remove calls send the stored version to the server, then drop the cached list and fetch
 * again. Results that came from the server are posted on updates, and the init block watches that
 * bus.
 */
package flipboard.io

import android.annotation.SuppressLint
import util.observeOnMain
import util.subscribeOnIo
import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.InvalidMagazineStateException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.ErrorHandler
import bus.EventBus
import java.util.Optional
import app.ads.DurationFormatter
import io.reactivex.Observable
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit

/**
 * Manages the list of a user's favorites by keeping it in sync with flap.  This class provides
 * helper methods for adding or removing favorites (that make network calls to the server to ensure
 * the user's local list stays in sync with the list on the server).
 */
@Suppress("RxLeakedSubscription", "NonAtomicOperationOnVolatileField", "NAME_SHADOWING")
object FavoritesRepository {
    /**
     * The favorites entry holds a FavoritesWithVersion, and the version entry holds a plain Int.
     */
    const val CACHE_KEY_FAVORITES = "favorites"
    const val CACHE_KEY_VERSION = "version"

    /**
     * Payload type for the updates bus; FavoritesLoaded is its only subtype.
     */
    sealed class FavoritesUpdate {
        class FavoritesLoaded(val favoritesAndOptOuts: FavoritesAndOptOuts) : FavoritesUpdate()
    }

    /**
     * Set only when fetchFavorites maps a result, so add or remove calls change it only through
     * the fetch that follows them.
     */
    private var favoritesCount: Int = 0
    /**
     * Holds every Section built by toSection. processRemoveResult and clearFavorites shrink it,
     * toSection reuses entries from it, and the lookup helpers read it.
     */
    private var sections: Set<Section> = setOf()
    @JvmField
    val updates = EventBus<FavoritesUpdate>()

    @JvmStatic
    fun getUserDataMap(): Map<String, Any> {
        return getUserDataCache().getAll()
    }

    @JvmStatic
    fun fetchFavorites(): Observable<FavoritesAndOptOuts> {
        // Local to each fetchFavorites call; the server branch sets it, and the last doOnNext
        // reads it to decide whether to post an update.
        var isFromServer = false
        return if (FlipboardManager.instance.user.isLoggedIn) {
            Observable.fromCallable(::readCachedFavorites)
                    .subscribeOnIo()
                    .flatMap { h ->
                        val favorites = h.orElse(null)
                        // For example, a cached version of 3 with a stored version of 5 goes to
                        // the server, while a cached version of 5 uses the cache. A missing cache
                        // or a null list also goes to the server.
                        if (favorites?.value == null || favorites.version < this.version) {
                            FlipboardManager.instance.flapClient.api.getCarouselFavorites(version, DurationFormatter.getLocalTimeInSeconds())
                                    .map { r -> FavoritesWithVersion(r.results, r.optOut?.feedSections, r.version) }
                                    .doOnNext { h ->
                                        if (h.value != null) {
                                            // The cache and the version are written only when the
                                            // response has a non-null list, so an empty response
                                            // leaves the old cache in place.
                                            getUserDataCache().put(CACHE_KEY_FAVORITES, h)
                                            saveVersion(h.version)
                                            isFromServer = true
                                        }
                                    }.onErrorReturn {
                                        // A network error is not passed on: the stale cache is
                                        // returned if there is one, and otherwise empty lists
                                        // tagged with the stored version.
                                        favorites ?: FavoritesWithVersion(listOf(), listOf(), version)
                                    }
                        } else Observable.just(favorites)
                    }
                    .observeOnMain()
                    .map { input ->
                        val userFavorites = input?.value?.map {
                            // toSection also adds each result to sections, so every fetch grows
                            // the shared set.
                            toSection(it)
                        } ?: listOf()
                        val userOptOuts = input?.optOut?.map {
                            toSection(it)
                        } ?: listOf()

                        favoritesCount = userFavorites.size
                        // Only favorites are flagged; opt-out sections keep their current
                        // isFavorite value.
                        for (f in userFavorites) f.isFavorite = true

                        FavoritesAndOptOuts(userFavorites, userOptOuts)
                    }
                    .doOnNext { favoritesAndOptOuts ->
                        if (isFromServer) {
                            // A result read from the cache is returned but not posted.
                            updates.post(FavoritesUpdate.FavoritesLoaded(favoritesAndOptOuts))
                        }
                    }
        } else {
            // A logged-out user gets empty lists without any cache read or network call.
            Observable.just(FavoritesAndOptOuts(listOf(), listOf()))
        }
    }

    @SuppressLint("CheckResult")
    private fun readCachedFavorites(): Optional<FavoritesWithVersion> {
        // The TypeToken carries the full generic type so the cache can deserialize the stored
        // entry.
        val type = object : TypeToken<FavoritesWithVersion>() {}.type
        try {
            val result = getUserDataCache().getTyped(CACHE_KEY_FAVORITES, type) as FavoritesWithVersion?
            // Iterates the cached entries inside the try block.
            result?.value?.forEach { }
            // An empty Optional means nothing is cached, which sends fetchFavorites to the server.
            return Optional.ofNullable(result)
        } catch (e: Exception) {
            // Any failure while reading is treated as an empty cache rather than passed to the
            // caller.
            e.printStackTrace()
            return Optional.empty()
        }
    }

    /**
     * Reads 0 when no version has been saved. This value goes with every add, move and remove
     * request, and fetchFavorites compares the cache against it.
     */
    @JvmStatic
    val version: Int
        get() = getUserDataCache().get(CACHE_KEY_VERSION, Int::class.java) ?: 0

    /**
     * @return User's favorite feeds count.
     */
    fun getFavoritesCount(): Int {
        return favoritesCount
    }
      
    /**
     * On a failed response, this caches the server's copy of the favorites, if one is sent, and
     * then throws. It throws InvalidMagazineStateException when the limit is reached and
     * IllegalStateException otherwise, so the reload in flatMap runs only after a success.
     */
    private fun Observable<AddFavoritesResponse>.confertToFavoritesObservable(): Observable<FavoritesAndOptOuts> {
        return subscribeOnIo().doOnNext {
            if (!it.success) {
                val favorites = it.favorites
                if (favorites != null) {
                    val feedSections = favorites.optOut?.feedSections
                    getUserDataCache().put(CACHE_KEY_FAVORITES, FavoritesWithVersion(favorites.results, feedSections, favorites.version))
                    saveVersion(favorites.version)
                }

                if (it.maxReached) {
                    throw InvalidMagazineStateException("Add favorites failed. Home Carousel limit reached!")
                } else {
                    throw IllegalStateException("Add favorites failed.")
                }
            }
        }.flatMap { reloadFavorites() }
    }

    /**
     * When results are present, this caches them with their version and starts a separate
     * fetchFavorites whose result is always posted. Because the saved version now equals the
     * cached one, that fetch takes the cache path. It is subscribed on its own, and its errors go
     * to ErrorHandler.
     */
    private fun Observable<FavoritesResponse>.storeFavoritesOnNext(): Observable<FavoritesResponse> {
        return doOnNext { r ->
            if (r.results != null) {
                getUserDataCache().put(CACHE_KEY_FAVORITES, FavoritesWithVersion(r.results, r.optOut?.feedSections, r.version))
                saveVersion(r.version)
                fetchFavorites().doOnNext { favoritesAndOptOuts -> updates.post(FavoritesUpdate.FavoritesLoaded(favoritesAndOptOuts)) }.subscribe(ErrorHandler())
            }
        }
    }

    private fun logSectionEvent(remoteSection: Section, eventAction: UsageEvent.EventAction, navFrom: String) {
        val usageEventV2 = UsageEvent.create(eventAction, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, remoteSection.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.type, remoteSection.feedType)
            // The ad id is attached only when it is positive.
            if (remoteSection.adId > 0) {
                set(UsageEvent.CommonEventData.ad_id, remoteSection.adId)
            }
            set(UsageEvent.CommonEventData.ad_type, remoteSection.adType)
            set(UsageEvent.CommonEventData.referring_section_id, remoteSection.referringSectionId)
        }
        usageEventV2.submit()
    }

    @JvmStatic
    fun fetchFavoritesRange(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> {
        // Nothing changes locally here; the new order appears only through the reload.
        return FlipboardManager.instance.flapClient.api.moveCarouselFavorite(version, fromIndex, toIndex)
                .subscribeOnIo()
                .flatMap { reloadFavorites() }
    }

    /**
     * If [FlapObjectResult.success] remove each [Section] from the list of sections.
     */
    private fun processRemoveResult(sectionsToRemove: List<Section>): (FlapObjectResult<*>) -> Unit {
        // Sections are dropped from the set only when the server reports success, but
        // removeFavorites reloads in either case.
        return {
            if (it.success) {
                sections = sections - sectionsToRemove
            }
        }
    }

    @JvmStatic
    fun saveVersion(version: Int) {
        getUserDataCache().put(CACHE_KEY_VERSION, version)
    }

    private fun toSection(fs: FeedSection): Section = fs.run {
        // The today feed id wins over the remote id when it is present.
        val feedSectionId = if (todayFeed.isNullOrEmpty()) remoteid else todayFeed
        val serviceID = feedSectionId

        val user = FlipboardManager.instance.user
        // The lookup tries the user's own section first, then a Section already built with the
        // same remoteid, and only then wraps a new TocSection.
        val section = user.findSection(serviceID)
            ?: sections.firstOrNull { it.remoteId == remoteid }
            ?: TocSection(
                feedSectionId,
                feedType).apply {
                    _private = fs._private
                    service = fs.service
                    title = fs.title
                    description = fs.description
                    image = fs.image
                    boardId = fs.boardId
                    subsections = fs.subsections ?: listOf()
                    // On the TocSection, todayFeed becomes a flag that is true when the feed's
                    // todayFeed string is non-empty.
                    todayFeed = fs.todayFeed.isNullOrEmpty().not()
                }.let { Section(it) }
        // remoteId is always set to the feed's remoteid, even when the section was found by its
        // todayFeed id.
        section.remoteId = remoteid

        // The meta fields are overwritten on every call, so a reused Section picks up the latest
        // server values.
        section.meta.apply {
            mastheadLogoLight = fs.mastheadLogoLight
            mastheadLogoDark = fs.mastheadLogoDark
            dynamicFeed = fs.dynamicFeed
            mastHeadAvatarLight = fs.mastheadAvatarImageLight
        }
        sections = sections + section

        section
    }

    private fun FavoritesUpdate.hasSectionsNeedingTopic(): Boolean {
        if (this !is FavoritesUpdate.FavoritesLoaded) return false
        // Only FavoritesLoaded events count, and only when a subtopic favorite has no root topic
        // yet.
        return favoritesAndOptOuts.userFavorites.any { it.isSubtopic() && it.meta.rootTopic == null }
    }

    private fun FavoritesUpdate.requestFavoritesRefresh() {
        // The receiver is not used. The user-state result is thrown away, and its errors go to
        // ErrorHandler.
        FlipboardManager.instance.flapClient.api.getUserState(null)
                .subscribeOnIo()
                .subscribe(ErrorHandler())
    }

    @JvmStatic
    fun addFavorite(sectionToAdd: Section, from: String): Observable<FavoritesAndOptOuts> {
        // The usage event is logged before the request, whatever the result.
        logSectionEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        return FlipboardManager.instance.flapClient.api.addCarouselSection(version, sectionToAdd.remoteId, sectionToAdd.title, sectionToAdd.imageUrl)
                .confertToFavoritesObservable()
    }

    @JvmStatic
    fun addFavorites(sectionsToAdd: List<Section>, from: String): Observable<FavoritesAndOptOuts> {
        for (section in sectionsToAdd) {
            logSectionEvent(section, UsageEvent.EventAction.favorite, from)
        }

        return FlipboardManager.instance.flapClient.api.addCarouselFavorites(version, sectionsToAdd.map { it.remoteId })
                .confertToFavoritesObservable()
    }

    @JvmStatic
    fun clearFavorites() {
        // This clears the whole user data cache, version included, so version reads 0 afterwards.
        getUserDataCache().clear()
        sections = setOf()
    }

    private fun reloadFavorites(): Observable<FavoritesAndOptOuts> {
        // Removing the cached list makes fetchFavorites, for a logged-in user, take the server
        // branch.
        getUserDataCache().remove(CACHE_KEY_FAVORITES)
        return fetchFavorites()
    }

    @JvmStatic
    fun findSectionById(sectionId: String): Section? {
        // Uses Section.idsMatch, not plain equality; containsRemoteId below compares strings
        // exactly.
        return sections.find { Section.idsMatch(it.remoteId, sectionId) }
    }

    @JvmStatic
    fun getSectionsByService(service: String): List<Section> {
        return sections.filter { it.service == service }
    }

    fun refreshFavorites() {
        reloadFavorites().subscribe(ErrorHandler())
    }

    fun countDynamicFeeds(): Int {
        // Counts every Section built so far, not only the latest favorites list.
        return sections.fold(0) { count, section ->
            if (section.meta.dynamicFeed) count + 1 else count
        }
    }

    fun containsSection(section: Section): Boolean {
        return sections.any { Section.idsMatch(it.remoteId, section.remoteId) }
    }

    fun containsRemoteId(remoteId: String): Boolean {
        return sections.any { it.remoteId == remoteId }
    }

    /**
     * Requests the favorites for the section's favorite key and stores the response.
     */
    fun fetchFavoriteByKey(section: Section): Observable<FavoritesResponse> {
        // Sends only the section's remote id, without the stored version.
        return FlipboardManager.instance.flapClient.api.optOutCarouselFavorites(listOf(section.remoteId))
            .subscribeOnIo()
            .storeFavoritesOnNext()
    }

    /**
     * @param navFrom Record the possible actions user has taken before triggering the remove operation.
     */
    @SuppressLint("CheckResult")
    fun removeFavorite(sectionToRemove: Section, navFrom: String): Observable<FavoritesAndOptOuts> {
        return removeFavorites(listOf(sectionToRemove), navFrom)
    }

    @SuppressLint("CheckResult")
    fun removeFavorites(sectionsToRemove: List<Section>, navFrom: String): Observable<FavoritesAndOptOuts> {
        for (section in sectionsToRemove) {
            logSectionEvent(section, UsageEvent.EventAction.unfavorite, navFrom)
        }

        return FlipboardManager.instance.flapClient.api.removeCarouselFavorites(version, sectionsToRemove.map { it.remoteId })
                .subscribeOnIo()
                .doOnNext { processRemoveResult(sectionsToRemove).invoke(it) }
                .flatMap { reloadFavorites() }
    }

    /**
     * Sends the section's favorite key as an opt-out request and stores the response.
     */
    @SuppressLint("CheckResult")
    fun fetchOptOut(section: Section): Observable<FavoritesResponse> {
        return FlipboardManager.instance.flapClient.api.addCarouselSectionsOptOut(listOf(section.remoteId))
            .subscribeOnIo()
            .storeFavoritesOnNext()
    }

    fun refreshIfLoggedIn() {
        if (!FlipboardManager.instance.user.isLoggedIn) {
            return
        }
        // Unlike fetchFavorites, this skips the cache check, and it caches and posts through
        // storeFavoritesOnNext.
        FlipboardManager.instance.flapClient.api.getCarouselFavorites(
                version, DurationFormatter.getLocalTimeInSeconds())
            .subscribeOnIo()
            .storeFavoritesOnNext()
            .subscribe(ErrorHandler())
    }

    fun getSectionsByRootTopic(rootTopicId: String): List<Section> = sections.filter {
        // A topic matches on its own id and a subtopic on its root topic; every other section
        // never matches.
        return@filter if (it.isTopic) {
            Section.idsMatch(rootTopicId, it.remoteId)
        } else {
            if (it.isSubtopic()) {
                it.meta.rootTopic?.let { root -> Section.idsMatch(rootTopicId, root) } ?: false
            } else {
                false
            }
        }
    }

    init {
        // Runs the first time the object is used. With the 3-second debounce, several matching
        // events in a row lead to one user-state request, made 3 seconds after the last of them.
        updates.events()
                .filter { it.hasSectionsNeedingTopic() }
                .debounce(3, TimeUnit.SECONDS)
                .doOnNext { it.requestFavoritesRefresh() }
                .subscribe()
    }
}
