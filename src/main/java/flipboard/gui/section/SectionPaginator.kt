/*
 * Turns a Section's stream of feed items into an ordered list of page Groups for a flipping view,
 * adding ad pages, a loading page, an end-of-feed page and, in the home carousel, a favorites
 * cover. restoreState subscribes to the section's events, and handleSectionEvents feeds items into
 * ungroupedItems. fillPages moves those items into groups, and every assignment to groups notifies
 * the view on the main thread and calls fetchIfReady, which may start an ad round. Ads from
 * AdManager arrive through onAdReceived and are inserted by placeNextAd or placeFullPageAd
 * relative to currentPage, which the view updates through onCurrentPageChanged and onPageLanded.
 * Most state-changing methods are @Synchronized on the paginator, because events and view
 * callbacks can run on different threads. setViewSize must supply a non-zero size before any page
 * can be laid out, and destroy releases the ad manager and disposes the subscriptions.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.graphics.Point
import android.os.Bundle
import android.util.Log

import app.ads2.AdHelper
import app.ads2.destroyAdView
import app.ads2.isBrandSafeAd

import com.google.firebase.crashlytics.FirebaseCrashlytics

import consent.CcpaConsent as ConsentManager
import consent.GdprConsent as GdprManager

import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipEvents
import flipboard.gui.ToastUtils
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.toValidItem
import flipboard.service.AdContent
import flipboard.service.AdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.ItemFilters
import flipboard.service.Section
import flipboard.service.SectionReporter
import flipboard.toolbox.usage.UsageEvent

import json.JsonUtils as JsonUtil

import kotlin.reflect.KProperty

import reactive.MainThread
import util.ObservableUtils

import app.res.R

import observers.ErrorHandler

import usage.AdUsageTracker as UsageEvents

import util.BrandSafetyChecker
import app.ads.CrashReporter as ErrorReporter
import app.ads.FlipLogger as Logger
import app.ads.HappyUserTracker as RateMeHelper
import util.bindTo
import app.ads.main
import app.ads.tag
import app.community.isEnabled
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import app.ads.filterFeedItems

/*
 * Automatically adds loading and end-of-feed groups, groups the section items into pages and inserts ad pages.
 *
 *
 * Automatically fetches more items when only a few pages are left ahead of the current one.
 */
class SectionPaginator(
    val section: Section,
    val notifyChanged: (List<Group>) -> Unit,
    private val suppressCover: Boolean,
    val getActivity: () -> FlipboardActivity?,
    private val inHomeCarousel: Boolean,
    val usageTracker: SectionViewUsageTracker,
    private val originalNavFrom: String,
    private val openSocialCard: Boolean
) {

    /**
     * Last height given to setViewSize. While it or viewWidth is zero, fillPages lays out no
     * pages, and the ad manager's size supplier reports this pair as the ad size.
     */
    private var viewHeight: Int = 0
    /**
     * Native ad waiting for a page index far enough ahead. placeNextAd keeps it until it is placed
     * or discarded, and fetchIfReady clears it when a new ad round starts.
     */
    private var pendingAd: AdManager.AdHolder? = null

    // Used to determine when to fetch the next page of a section.
    private var currentPage = 0
    /**
     * Subscription to the section event stream made in restoreState; destroy disposes it.
     */
    private var fetchSubscription: Disposable? = null
    private var pendingSubscription: Disposable? = null
    /**
     * Makes sure the preselected first item is opened at most once, even though FetchEnded can
     * arrive many times.
     */
    private var preselectedShown = false
    /**
     * Makes sure the end_of_feed usage event is submitted at most once.
     */
    private var endOfFeedLogged = false
    /**
     * True while a full refresh replaces pages that were already shown. fillPages then builds from
     * an empty list and keeps the old pages on screen until a new first page exists. The
     * ungroupedItems setter also skips its already-grouped check while this is set, because the
     * old pages are going away.
     */
    private var pendingFirstPage = false
    private var viewWidth: Int = 0
    /**
     * Consent-bus subscriptions. destroy sets this to null, so any later add through the safe call
     * does nothing.
     */
    private var subscriptions: MutableList<Disposable>? = ArrayList()
    /**
     * Single shared instances, so contains and minus can find and remove these pages by equality
     * wherever they sit in groups.
     */
    private val loadingGroup = SectionGroups.createLoadingGroup()
    private val endOfFeedGroup = SectionGroups.createEndOfFeedGroup()
    /**
     * Receives createPageAfterCurrentGroup as its way to insert a single-item page after the
     * current one. It is reset on every full refresh.
     */
    val paginatorHelper = SimilarArticleHandler(section, ::createPageAfterCurrentGroup)
    /**
     * Stays "network" unless the first item comes from the cached stream in restoreState, which
     * sets it to "cache".
     */
    var navFrom = "network"
        private set
    /**
     * Setting this to true goes through PaginatorFlag and calls fetchIfReady. fillPages also reads
     * it to hold back filling until the user has entered.
     */
    var entered: Boolean by PaginatorFlag(false)
    /**
     * True means the next fetchIfReady should start a new ad round. Restore and full refreshes set
     * it, and a successful fetchAd clears it.
     */
    private var adsNeedInit: Boolean by PaginatorFlag(true)

    // Items that have not yet been grouped.
    private var ungroupedItems: List<FeedItem> = emptyList()
        /**
         * The setter removes repeated items with distinct(), keeping first occurrences, and
         * reports how many there were. Outside a pending first page it also drops items that
         * already sit on a page; flint ads are exempt. Example: assigning [a, b, a], where b is
         * already grouped, stores [a] and reports one duplicate and one already-grouped item.
         */
        @Synchronized set(value) {
            val uniqueItems = value.distinct()
            val duplicateCount = value.size - uniqueItems.size

            if (duplicateCount > 0) {
                // Reported as a non-fatal error; the deduplicated list is still stored.
                ErrorReporter.report(IllegalStateException("Duplicate ungrouped items in paginator"), "There were $duplicateCount duplicate items. Section is ${section.sectionId}")
            }

            if (!pendingFirstPage) {
                // An item with a flintAd is kept even if it is already on a page. Any other item
                // already in groupedItems goes to duplicateItems.
                val (regularItems, duplicateItems) = uniqueItems.partition { it.flintAd != null || !groupedItems.contains(it) }
                if (duplicateItems.isNotEmpty()) {
                    duplicateItems.forEach {
                        // Each duplicate is written to the crash log as JSON, together with its ad
                        // if it has one, before the report is sent, so the report carries them.
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.log("Duplicate item: ${JsonUtil.toJson(it)}")
                        it.flintAd?.let { ad -> crashlytics.log("Ad for dupe: $ad") }
                    }

                    ErrorReporter.report(
                        IllegalStateException("Ungrouped items in paginator that were already grouped"),
                        "There were ${duplicateItems.size} duplicate items. Section is ${section.sectionId}"
                    )
                }
                field = regularItems
            } else {
                // The old pages are about to be replaced, so items that match them are kept.
                field = uniqueItems
            }

        }

    /**
     * Flattened set of every item on every page. The groups setter rebuilds it; the duplicate
     * check and the replaced-item check in handleSectionEvents read it.
     */
    private var groupedItems: Set<FeedItem> = emptySet()

    /**
     * Pages in display order. Every assignment runs this synchronized setter, which refreshes
     * groupedItems, clamps currentPage, notifies the view and calls fetchIfReady.
     */
    var groups: List<Group> = emptyList()
        @Synchronized set(value) {
            // Rebuilt before the field changes, so lookups always match the list that is about to
            // be stored.
            groupedItems = value.flatMap { it.items }.toSet()
            field = value
            // Clamps currentPage into 0..size-1; an empty list gives 0. Example: currentPage 7
            // with 5 pages becomes 4.
            currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)

            // Posted to the main thread, so the setter itself may run on a background thread, as
            // it does from setViewSize.
            FlipboardManager.instance.postOnMain { notifyChanged(field) }
            // A new regular page may be the last condition an ad round was waiting for.
            fetchIfReady()
        }

    /**
     * The size supplier reads the current view size each time it is called. Every ad the manager
     * delivers goes to onAdReceived.
     */
    val adManager: AdManager = AdManager.createForSection(section.sectionId, { Point(viewWidth, viewHeight) }) { adHolder ->
        onAdReceived(adHolder)
    }

    /**
     * Recomputed on every read as ungroupedItems filtered against the current pages, so the
     * fillPages loop sees each change it makes.
     */
    private val remainingItems get() = filterFeedItems(ungroupedItems.asSequence(), groups).toList()

    /**
     * True only when the first page is a FAVORITE_COVER; an empty list gives false.
     */
    private val List<Group>.hasHomeCarouselCoverPage get() = firstOrNull()?.pageType == Group.PageType.FAVORITE_COVER

    /**
     * Minimum spacing plus buffer plus one. Example: minimum 4 and buffer 2 give 7. fillPages and
     * fetchMoreIfNeeded use it as a floor for how many pages to keep ahead.
     */
    private val adSpacing get() = AdHelper.minAdSpacing() + AdHelper.adSpacingBuffer() + 1

    /**
     * Boolean property delegate. Setting true calls fetchIfReady; setting false only stores the
     * value. It is an inner class so it can reach the paginator.
     */
    inner class PaginatorFlag(private var value: Boolean) {

        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, newValue: Boolean) {
            value = newValue
            if (newValue) fetchIfReady()
        }
    }

    /**
     * True when at least one page has type REGULAR.
     */
    fun hasRegularPage() = groups.isNotEmpty() && groups.any { it.pageType === Group.PageType.REGULAR }

    /**
     * Checks only whether the first page is a favorites cover. currentPage is not consulted.
     */
    val isOnCoverPage get() = groups.hasHomeCarouselCoverPage

    /**
     * Inserts pendingAd. The target index is one past the later of currentPage and the last
     * placement page, but no earlier than lastAdIndex + min_items_before_shown + 1. Example:
     * currentPage 2, lastPlacementPage 5, lastAdIndex 4, min 3 give max(6, 8) = 8. If that index
     * is not an existing page, the ad stays pending; addUngroupedItem and onCurrentPageChanged
     * call this again later.
     */
    @Synchronized private fun placeNextAd() {
        val unwrappedAd = pendingAd ?: return
        val ad = unwrappedAd.ad ?: return
        // The ad's own item, or the item it refers to, decides which placement path is taken.
        val contentItem = ad.item?.refersTo ?: ad.item
        var newPageIndex = (currentPage.coerceAtLeast(adManager.lastPlacementPage) + 1)
            .coerceAtLeast(adManager.lastAdIndex + ad.min_items_before_shown + 1)
        val log = AdManager.log
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                "[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. (currentPage=$currentPage, lastAdIndex=${adManager.lastAdIndex}, insertIndex = $newPageIndex, grouped pages count = ${groups.size}, ungrouped items count = ${ungroupedItems.size})"
            )
        }
        // The target must be an existing page, because insertion pushes that page one place later.
        if (newPageIndex < groups.size) {
            val isBrandSafetyAd = ad.isBrandSafeAd()
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "(Is Brand Safety ad? $isBrandSafetyAd)")
            }
            // A brand-safety ad must land on or before the last page marked isBrandSafetyOk.
            if (AdHelper.isBrandSafetyEnabled() && isBrandSafetyAd) {
                // Find the last occurrence of a page that is safe for a brand safety ad
                val lastAdInsertionIndex = groups.indexOfLast { it.isBrandSafetyOk }
                // Start of a window of minAdSpacing pages that ends at the last safe page.
                // Example: last safe page 12 and spacing 4 give 9.
                val firstPositionInAdInsertionRange = lastAdInsertionIndex - AdHelper.minAdSpacing() + 1
                // Drop the ad if the page where it would be inserted lies after the last safe page
                if (lastAdInsertionIndex == -1 || newPageIndex > lastAdInsertionIndex) {
                    if (log.isEnabled) {
                        Log.d(
                            if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "> Drop Brand Safety ad(${ad.ad_type} - ${contentItem?.type}), it wants to be inserted at index $newPageIndex but lastAdInsertionIndex is $lastAdInsertionIndex"
                        )
                    }
                    // The dropped ad is cleared from pending and handed back to the manager with
                    // the current page and pages.
                    pendingAd = null
                    adManager.discardAd(unwrappedAd, currentPage, groups)
                    return
                } else if (newPageIndex < firstPositionInAdInsertionRange) {
                    if (log.isEnabled) {
                        Log.d(
                            if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstPositionInAdInsertionRange"
                        )
                    }
                    // Moves the ad later into the safe window; in the example above, index 6
                    // becomes 9.
                    newPageIndex = firstPositionInAdInsertionRange
                }
            }
            // Uses the in-feed path unless the item is an MRAID full-bleed ad or the content is a
            // DFP custom template or a storyboard section. A null content item also takes the
            // in-feed path.
            if (ad.item?.isMraidFullBleed != true && (contentItem == null || !contentItem.isDfpCustomTemplateAd && !contentItem.isStoryboardSection)) {
                // Native ad
                groups[newPageIndex].apply {
                    // Pages holding a follow_discovery item are never merged with an ad.
                    val isFollowEligible = items.any { it.type == "follow_discovery" }
                    // A page can take the ad only if it has at most one item, no group item and no
                    // franchise metadata.
                    val noGroupedItems = items.size <= 1 && items.none { it.isGroup } && franchiseMeta == null

                    var groupList: List<Group>

                    // Tries to lay out the page's single item together with the ad as one combined
                    // page.
                    if (ad.item?.isGroup != true && noGroupedItems && !isFollowEligible) {
                        val itemsWithAd = items + listOf(ad.item)
                        // If grouping yields a page with more than one item, the old page is
                        // removed and the combined page is inserted at the same index. That
                        // assignment runs the setter on its own.
                        val (parsedGroup, _) = SectionGroups.groupItems(section, itemsWithAd, emptyList(), ArrayList(), viewWidth, viewHeight, false)
                        groupList = if (parsedGroup != null && parsedGroup.items.size > 1) {
                            val updatedGroups = groups.toMutableList()
                            updatedGroups.removeAt(newPageIndex)
                            groups = updatedGroups
                            listOf(parsedGroup)
                        } else {
                            // If the pair does not fit one page, the ad gets its own page and the
                            // original page stays.
                            listOf(Group(section, SectionGroups.singleItemTemplate(), ad.item, Group.PageType.REGULAR))
                        }
                    } else if (ad.item?.isGroup == true) {
                        // A grouped ad becomes franchise pages, followed by a companion page when
                        // a DFP companion exists.
                        groupList = SectionGroups.createFranchiseGroups(section, ad.item, emptyList(), viewWidth, viewHeight)
                        ad.dfp_companion_ad?.let {
                            groupList = groupList + SectionGroups.createCompanionGroup(section, it.ad.item)
                        }
                    } else {
                        groupList = listOf(Group(section, SectionGroups.singleItemTemplate(), ad.item, Group.PageType.REGULAR))
                    }

                    // Inserting at newPageIndex pushes the page that was there, and every page
                    // after it, one place later.
                    val updatedGroups = groups.toMutableList()
                    updatedGroups.addAll(newPageIndex, groupList)
                    groups = updatedGroups
                    pendingAd = null
                    if (log.isEnabled) {
                        Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "native ad/promoted collection is placed at page index $newPageIndex ")
                    }
                }
            } else {
                // The content is registered with AdContent before its page is added.
                AdContent.register(section, contentItem)
                // Out-of-feed ad
                val adGroup = Group(section, SectionGroups.singleItemTemplate(), ad.item, Group.PageType.REGULAR)
                val updatedGroups = groups.toMutableList()
                updatedGroups.add(newPageIndex, adGroup)
                groups = updatedGroups
                pendingAd = null

                // Out-of-feed ad + dfp companion ad
                ad.dfp_companion_ad?.let {
                    val companionAdGroup = SectionGroups.createCompanionGroup(section, it.ad.item)
                    val updatedCompanionGroups = groups.toMutableList()
                    // The companion page goes directly after the ad page.
                    updatedCompanionGroups.add(newPageIndex + 1, companionAdGroup)
                    groups = updatedCompanionGroups
                }
                if (log.isEnabled) {
                    Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "FSA banner ad/direct native ad is placed at page index $newPageIndex")
                }
            }
        } else {
            // Nothing is inserted, and pendingAd stays set for a later call.
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Couldn't insert because there weren't enough non-ads yet :(")
            }
        }
    }

    /**
     * Logs the ad, then posts the work to the main thread and takes the paginator lock again,
     * because the posted block runs after this synchronized call has returned. Non-native ads
     * trigger placeFullPageAd, which asks the manager for its next full-page ad rather than using
     * this holder. Native ads that the user has not hidden become pendingAd and are placed; an
     * MRAID ad waits until its view has loaded.
     */
    @Synchronized private fun onAdReceived(adHolder: AdManager.AdHolder) {
        val log = paginatorLog
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Got ad: $adHolder.ad")
        }
        FlipboardManager.instance.postOnMain {
            // Needed because postOnMain runs the block later, outside the lock taken by
            // @Synchronized.
            synchronized(this@SectionPaginator) {
                if (!adHolder.ad.isNative) {
                    val paginatorLogger = paginatorLog
                    if (paginatorLogger.isEnabled) {
                        Log.d(if (paginatorLogger === Logger.main) Logger.tag else "${Logger.tag}: ${paginatorLogger.name}", "It's full page!")
                    }
                    val adLog = AdManager.log
                    if (adLog.isEnabled) {
                        Log.i(
                            if (adLog === Logger.main) Logger.tag else "${Logger.tag}: ${adLog.name}",
                            "full page ad received with offset ${adHolder.ad.min_pages_before_shown}"
                        )
                    }
                    placeFullPageAd()
                } else {
                    val paginatorLogger = paginatorLog
                    if (paginatorLogger.isEnabled) {
                        Log.d(if (paginatorLogger === Logger.main) Logger.tag else "${Logger.tag}: ${paginatorLogger.name}", "It's native!")
                    }
                    if (!FlipboardManager.instance.user.isItemHidden(adHolder.ad.item, false)) {
                        // A pending ad that is still unplaced is about to be overwritten. The
                        // report records both ads and whether they are the same holder.
                        if (pendingAd != null) {
                            ErrorReporter.report(IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                "Existing ad is:\n ${JsonUtil.toJson(pendingAd)}" +
                                    "\n\nNew ad is:\n${JsonUtil.toJson(adHolder.ad)}" +
                                    "\n\nSame: ${pendingAd === adHolder}"
                            )
                        }
                        val activity = getActivity()
                        if (activity != null) {
                            val adItem = adHolder.ad.item
                            if (adItem != null && adItem.isMraidAd) {
                                val mraidItemView = MraidAdItemView(activity)
                                // The MRAID view is attached to the holder at once, but the ad
                                // becomes pending and is placed only when the view reports that it
                                // has loaded.
                                mraidItemView.setOnMraidViewLoaded {
                                    pendingAd = adHolder
                                    placeNextAd()
                                }
                                mraidItemView.bind(null, section, adHolder.ad.item)
                                adHolder.view = mraidItemView
                            } else {
                                pendingAd = adHolder
                                placeNextAd()
                            }
                        } else {
                            // Without an activity no MRAID view can be built, so the ad is placed
                            // directly.
                            pendingAd = adHolder
                            placeNextAd()
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds side effects for each section event. seenFetchStarted is local to each wrapped stream,
     * so Item events that arrive before FetchStarted on that stream are ignored. A FetchEnded
     * without a FetchStarted makes the paginator take section.items all at once.
     */
    private fun Observable<Section.SectionEvent>.handleSectionEvents(): Observable<Section.SectionEvent> {
        var seenFetchStarted = false
        return doOnNext { event ->
            val log = paginatorLog
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                    "Got event of type ${event.javaClass.simpleName} for ${section.title}"
                )
            }

            if (event is Section.SectionEvent.FetchTriggered) {
                // A triggered fetch shows the loading page before any data arrives.
                showLoadingGroup()
            } else if (event is Section.SectionEvent.FetchStarted) {
                seenFetchStarted = true

                // On a full refresh, the end page is removed, the helper and ungrouped items are
                // reset, the loading page is shown and ads are re-armed. Old pages stay on screen
                // if content or a cover is already visible.
                if (!event.isLoadMore) {
                    synchronized(this@SectionPaginator) {
                        groups = groups - endOfFeedGroup
                        // Example: if only a favorites cover is showing, this is still true, so
                        // the cover stays until the first new page is ready.
                        pendingFirstPage = hasRegularPage() || isOnCoverPage
                        paginatorHelper.reset()
                        ungroupedItems = emptyList()
                        showLoadingGroup()
                        adsNeedInit = true
                    }
                } else {
                    showLoadingGroup()
                }
            } else if (event is Section.SectionEvent.Item) {
                // An item whose source URL matches one already on a page is skipped, unless a full
                // refresh is replacing those pages.
                val isBeingReplaced = !pendingFirstPage && groupedItems.any { it.hasSameSourceUrl(event.item) }

                if (seenFetchStarted && !section.isItemRemoved(event.item) && !isBeingReplaced) {
                    addUngroupedItem(event.item)
                }
            } else if (event is Section.SectionEvent.Error) {
                // After an error, fillPages writes into the existing pages again instead of
                // waiting to replace them.
                pendingFirstPage = false
            } else if (event is Section.SectionEvent.FetchEnded) {
                // FetchStarted was missed, so the whole section item list is paginated at once.
                if (!seenFetchStarted) {
                    if (!event.isLoadMore) {
                        // A full fetch resets the pages to just the loading page.
                        groups = listOf(loadingGroup)
                        adsNeedInit = true
                    }
                    ungroupedItems = section.items
                    val paginatorLogger = paginatorLog
                    if (paginatorLogger.isEnabled) {
                        Log.d(
                            if (paginatorLogger === Logger.main) Logger.tag else "${Logger.tag}: ${paginatorLogger.name}",
                            "Paginating at the end, because we missed the fetch_started"
                        )
                    }
                    fillPages()
                }

                // In the home carousel without a cover, the first page is replaced by a favorites
                // cover. The cover is forced when ungrouped items remain.
                if (inHomeCarousel && !isOnCoverPage && !pendingFirstPage) {
                    replaceFirstGroup(ungroupedItems.isNotEmpty())
                }

                // numberToFill 1 lowers the threshold in hasEnoughPages, so a short final batch
                // still gets laid out before the loading page is removed.
                if (section.isAtEnd) {
                    // Force fill here. If there's no cover, we might have fewer items than a full page
                    fillPages(1)

                    if (groups.contains(loadingGroup)) {
                        groups = groups - loadingGroup
                    }
                } else fetchMoreIfNeeded(currentPage)
                // The preselected first item is opened once on the main thread, using the original
                // navigation source.
                val activity = getActivity()
                val firstItem = section.items.firstOrNull()
                val validItem = firstItem?.toValidItem()
                if (activity != null && validItem != null && firstItem?.preselected == true && !preselectedShown) {
                    val currentSection = section
                    preselectedShown = true
                    MainThread.post {
                        val adIndex = adManager.adIndex
                        openItem(
                            validItem, currentSection, adIndex,
                            activity = activity,
                            fromPreselect = true,
                            referrer = null,
                            navFrom = originalNavFrom,
                            openSocialCard = openSocialCard
                        )
                        // Opens the item with no transition animation.
                        activity.overridePendingTransition(0, 0)
                        // When that item is the section's only item and the section is at its end,
                        // the activity closes, so going back leaves the item directly.
                        if (currentSection.items.size == 1 && currentSection.isAtEnd) {
                            activity.finish()
                        }
                    }
                }
            } else if (event is Section.SectionEvent.Refreshed) {
                // Refresh results are passed to SectionReporter together with the carousel flag.
                SectionReporter.report(section.source, section.sectionId, event.result, inHomeCarousel)
            } else if (event is Section.SectionEvent.Updated) {
                // Section updates may mark items as removed, so affected pages are rebuilt.
                removeHiddenItems()
            }
        }
    }

    // Parse items into pages
    @Synchronized private fun fillPages(numberToFill: Int = if (FlipboardManager.instance.isLargeLayout) 5 else 3) {
        // Numbered sections wait until they have enough items for a full numbered template, unless
        // the section is at its end.
        if (!section.isAtEnd && section.meta.numbered && ungroupedItems.size < SectionGroups.numberedTemplate().numberOfItems) return
        // Works on a local list and assigns groups once at the end. During a pending first page it
        // starts empty, so the old pages stay until it is swapped in.
        var outputGroups = if (pendingFirstPage) emptyList<Group>() else groups

        // Filling stops once no items remain or enough pages lie ahead of the current one
        fun hasEnoughPages(): Boolean {
            // Filling stops when no items remain. It also stops when more items can come and
            // either (a regular page exists and there are fewer than numberToFill ungrouped items
            // or the user has not entered) or more than maxPagesAhead pages lie past currentPage.
            // Example: adSpacing 7, currentPage 2 and 10 pages give 8 > 7, so filling stops.
            // hasRegularPage reads groups, not outputGroups.
            val maxPagesAhead = adSpacing.coerceAtLeast(3)
            return remainingItems.isEmpty() ||
                section.hasMoreItems() && hasRegularPage() && (ungroupedItems.size < numberToFill || !entered) ||
                section.hasMoreItems() && outputGroups.size - currentPage > maxPagesAhead
        }

        // In the home carousel without a cover, this call only adds the cover; the else binds to
        // the while, so no content pages are built here. The cover appears only once the view size
        // is known and createFavoriteCover returns a group.
        if (inHomeCarousel && !outputGroups.hasHomeCarouselCoverPage) {
            if (viewWidth > 0 && viewHeight > 0) {
                createFavoriteCover(false)?.let { coverGroup -> outputGroups = outputGroups.toMutableList().also { it.add(0, coverGroup) } }
            }
        } else while (!hasEnoughPages() && viewWidth > 0 && viewHeight > 0) {
            // hasEnoughPages returns true on an empty list, so first() has an item here.
            val remainingItem = remainingItems.first()
            var groupsToAdd: Group? = null

            // A flint ad with a companion shown outside the carousel gets a companion ad page
            // after this item's pages. With index -2 the companion page is appended immediately,
            // before them.
            remainingItem.flintAd?.let { remainingItemAd ->
                remainingItemAd.companion_ads?.firstOrNull()?.let { companionAd ->
                    if (companionAd.companion_ad != null && companionAd.isOutsideCarousel) {
                        val companionGroup = SectionGroups.createAdGroup(section, AdManager.AdHolder(companionAd.companion_ad, remainingItemAd.getBestAssetToDisplay(viewWidth, viewHeight, false)))
                        groupsToAdd = companionGroup
                        if (companionAd.index == -2) {
                            outputGroups = outputGroups + companionGroup
                            groupsToAdd = null
                        }
                    }
                }
            }

            // A DFP companion replaces any companion page set above.
            remainingItem.flintAd?.dfp_companion_ad?.let {
                groupsToAdd = SectionGroups.createCompanionGroup(section, it.ad.item)
            }

            var updatedGroups = outputGroups
            // A group item becomes franchise pages unless it is a storyboard, a disco module or a
            // type shown as a single item; those get one single-item page. The regular pages built
            // so far are passed along.
            if (remainingItem.isGroup) {
                if (!remainingItem.isStoryBoard &&
                    !remainingItem.isDiscoMod &&
                    !FranchiseItem.Companion.showAsSingleItem(remainingItem.groupType)
                ) {
                    val franchiseGroups = SectionGroups.createFranchiseGroups(section, remainingItem, outputGroups.filter { it.pageType == Group.PageType.REGULAR }, viewWidth, viewHeight)
                    // Subtracting loadingGroup takes the loading page out as soon as content pages
                    // are added.
                    updatedGroups = (updatedGroups + franchiseGroups) - loadingGroup
                } else {
                    val singleItemGroup = Group(section, SectionGroups.singleItemTemplate(), remainingItem, Group.PageType.REGULAR)
                    updatedGroups = (updatedGroups + singleItemGroup) - loadingGroup
                }
                ungroupedItems = ungroupedItems.drop(1)
            } else {
                // The first content page gets less height, leaving room for a gutter or a profile
                // header.
                val nonInternalGroups = outputGroups.filter { it != loadingGroup && it != endOfFeedGroup }
                val fillEmptySpace = section.fillsEmptySpace() && nonInternalGroups.isEmpty()
                val shouldHaveProfileHeader = section.hasProfileHeader() && nonInternalGroups.isEmpty()

                val availableHeight =
                    when {
                        // Example: viewHeight 1800 and a gutter of 48 give 1752.
                        fillEmptySpace -> viewHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.gutter_large)
                        shouldHaveProfileHeader -> viewHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.field_height)
                        else -> viewHeight
                    }

                // Packs one page from the remaining items. The second result is subtracted from
                // ungroupedItems, so those items are not offered again.
                val (newGroup, leftover) = SectionGroups.groupItems(section, remainingItems, outputGroups.filter { it.pageType === Group.PageType.REGULAR }, ArrayList(), viewWidth, availableHeight, false)
                newGroup?.let { updatedGroups = (updatedGroups + it) - loadingGroup }

                ungroupedItems = ungroupedItems - leftover
            }

            outputGroups = updatedGroups

            // A pending companion page goes after the item's own pages.
            if (groupsToAdd != null) {
                outputGroups = outputGroups + groupsToAdd!!
            }
        }

        // An end-of-feed page is added when the section is at its end and is unavailable or holds
        // nothing but section covers. Outside the carousel, when a cover item exists, it is added
        // only if some regular page exists.
        if (section.isAtEnd) {
            if (section.isUnavailable || section.items.filterNot { it.isSectionCover }.isEmpty()) {
                if (outputGroups.lastOrNull() != endOfFeedGroup) {
                    val needsEndOfFeedGroup = if (!inHomeCarousel) section.items.any { it.isSectionCover } else false
                    val requiresContentOnCover = if (needsEndOfFeedGroup) outputGroups.any { it.pageType === Group.PageType.REGULAR } else false
                    if (!needsEndOfFeedGroup || requiresContentOnCover) {
                        // Removing it and then appending it guarantees a single copy, placed last.
                        outputGroups = (outputGroups - endOfFeedGroup) + endOfFeedGroup
                    }
                }
            }
        }

        // The new pages replace the old ones only once something has been built; until then the
        // flag stays set.
        if (pendingFirstPage) {
            if (outputGroups.isNotEmpty()) {
                groups = outputGroups
                pendingFirstPage = false
            }
        } else if (groups !== outputGroups) {
            // The identity check skips the setter, with its notification and fetchIfReady, when
            // the loop changed nothing.
            groups = outputGroups
        }
    }

    /**
     * Inserts a full-page ad page at ad.page. List.add requires that index to be within
     * 0..groups.size.
     */
    @Synchronized
    private fun addGroupForAd(adHolder: AdManager.AdHolder) {
        val log = paginatorLog
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                "Adding the group on ${adHolder.ad.page}, current page is $currentPage"
            )
        }
        val adGroup = SectionGroups.createAdGroup(section, adHolder)
        val updatedGroups = groups.toMutableList().also { it.add(adHolder.ad.page, adGroup) }
        groups = updatedGroups
    }

    /**
     * When the section is unavailable, the loading page is swapped for the end page. Otherwise
     * more items are fetched when fewer than 10 are ungrouped and fewer than max(adSpacing, 5)
     * pages lie from page to the end. Example: page 3 with 7 pages leaves 4 < 5, so a fetch
     * starts.
     */
    @Synchronized
    private fun fetchMoreIfNeeded(page: Int) {
        val minimumNumberOfPages = (adSpacing.coerceAtLeast(5))
        when {
            section.isUnavailable -> {
                if (groups.contains(loadingGroup)) groups = groups - loadingGroup
                if (!groups.contains(endOfFeedGroup)) groups = groups + endOfFeedGroup
            }
            ungroupedItems.size < 10 && groups.size - page < minimumNumberOfPages -> {
                if (section.canFetchMore() && !section.isAtEnd) {
                    val log = paginatorLog
                    if (log.isEnabled) {
                        Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Fetching more")
                    }
                    FeedUpdater.fetchMore(section, false)
                    // The loading page appears only if a fetch is actually in progress.
                    if (section.isFetching) {
                        showLoadingGroup()
                    }
                }
            }
        }
    }

    /**
     * Starts an ad round once the user has entered, ads need init and a regular page exists. With
     * brand safety enabled it also needs ungrouped items. Missing CCPA or GDPR consent sets
     * pendingConsent, and the consent listeners in restoreState call this again. On success
     * adsNeedInit is set to false, which does not call back here.
     */
    private fun fetchIfReady() {
        // With brand safety on, an empty ungrouped list holds back the ad fetch.
        val brandAdsPending = AdHelper.isBrandSafetyEnabled() && ungroupedItems.isEmpty()
        if (entered && adsNeedInit && hasRegularPage() && !brandAdsPending) {
            if (ConsentManager.needsCcpaConsent()) {
                val log = AdManager.log
                if (log.isEnabled) {
                    Log.d(
                        if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "[${section.title}] Waiting for CCPA consent to fetch ads"
                    )
                }
                adManager.pendingConsent = true
            } else if (GdprManager.needsConsent()) {
                val log = AdManager.log
                if (log.isEnabled) {
                    Log.d(
                        if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                        "[${section.title}] Waiting for GDPR consent to fetch ads"
                    )
                }
                adManager.pendingConsent = true
            } else {
                adManager.fetchAd(0, 0, 0, null, groups)
                pendingAd = null
                adsNeedInit = false
            }
        }
    }

    /**
     * Builds the favorites cover. Group items other than storyboards and disco modules are
     * expanded into their children, and only ad-eligible items are kept. If both a disco module
     * and another item are present, a double tile uses the first of each. Otherwise the first
     * three make a triple; with fewer than three only the first is used. Example: 2 eligible items
     * give null, or a single tile when forced.
     */
    @Synchronized
    private fun createFavoriteCover(forceToCreate: Boolean): Group? {
        val collectedItems = ArrayList<FeedItem>()

        val itemsForFavoritesTile = ungroupedItems.asSequence().flatMap { item ->
            if (item.isGroup && !item.isStoryBoard && !item.isDiscoMod) {
                collectedItems.add(item)
                // Every child of an expanded group gets parentGroup set, including children that
                // are not used in a tile.
                item.items?.forEach { it.parentGroup = item }
                item.items?.asSequence() ?: emptySequence()
            } else {
                sequenceOf(item)
            }
        }.filter { isAdEligible(section, it) }.toList()

        val showLocalItemsTile = itemsForFavoritesTile.find { it.isDiscoMod }
        val showFollowedItemsTile = itemsForFavoritesTile.find { !it.isDiscoMod }

        val (itemsForTiles, provideDoubleTile) = if (showLocalItemsTile != null && showFollowedItemsTile != null) {
            Pair(listOf(showFollowedItemsTile, showLocalItemsTile), true)
        } else {
            val topItems = itemsForFavoritesTile.take(3)
            // Without enough items for three tiles, a single tile is used
            val filteredItemsForTiles = if (topItems.size < 3) topItems.take(1) else topItems
            Pair(filteredItemsForTiles, false)
        }

        // Without three items or a double tile, no cover is built unless forced.
        if (itemsForTiles.size < 3 && !provideDoubleTile && !forceToCreate) return null

        // A forced cover with no eligible items shows a post item titled with the section title.
        val favoriteTopicsGroup = if (itemsForTiles.isEmpty() && !provideDoubleTile) {
            // Add a post item to represent the section
            val groupItem = FeedItem("post").apply { title = this@SectionPaginator.section.title }
            Group(section, FavoriteTemplates.single, mutableListOf(groupItem), Group.PageType.FAVORITE_COVER)
        } else {
            // Replace the source group items with copies that no longer contain the items used in the tiles
            for (groupItem in collectedItems) {
                // A JSON round trip makes a separate copy, so the tile items can be removed from
                // the copy, which then takes the group's place in ungroupedItems. A null copy
                // skips that group.
                val copy = JsonUtil.fromJson(JsonUtil.toJson(groupItem), FeedItem::class.java) ?: continue
                copy.items = copy.items?.filterNot { item -> item in itemsForTiles }
                val mutableItems = ungroupedItems.toMutableList()
                mutableItems[mutableItems.indexOf(groupItem)] = copy
                ungroupedItems = mutableItems
            }

            // Tile items that were top-level entries are removed, so they do not appear again on
            // content pages.
            ungroupedItems = ungroupedItems - itemsForTiles

            // Get the template corresponding to the number of items
            val template = if (provideDoubleTile) {
                FavoriteTemplates.doubleTile
            } else when (itemsForTiles.size) {
                3 -> FavoriteTemplates.triple
                else -> FavoriteTemplates.single
            }
            Group(section, template, itemsForTiles.toMutableList(), Group.PageType.FAVORITE_COVER)
        }

        return favoriteTopicsGroup
    }

    /**
     * Requires the manager to allow a full-page ad and currentPage to be a valid index. The next
     * ad needs an asset and a page no greater than groups.size. With brand-safety keys, the pages
     * on both sides are checked off the main thread. A failed check moves the ad's page (by 2 for
     * the following page, by 1 for the preceding one), Completable.merge errors, no page is added
     * here and the unsafe-position metric is tracked.
     */
    @Synchronized
    private fun placeFullPageAd() {
        if (!adManager.canPlaceFullPageAd()) return

        val log = AdManager.log
        if (currentPage < 0 || currentPage >= groups.size) {
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                    "Index $currentPage is outside 0..${groups.size - 1}"
                )
            }
        } else {
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "[AD-PLACING] Placing full page ad")
            }

            val nextAd = adManager.getNextFullPageAd(currentPage, null, groups)
            val asset = nextAd?.asset
            // Page may equal groups.size, because inserting at the size appends the ad.
            if (nextAd != null && asset != null && nextAd.ad.page <= groups.size) {
                if (nextAd.brandSafetyKeys != null) {
                    // page - 1 is the page before the insertion point; page is the one that will
                    // come after the ad.
                    val lastGroupItems = groups.getOrNull(nextAd.ad.page - 1)?.items
                    val nextGroupItems = groups.getOrNull(nextAd.ad.page)?.items

                    Completable.merge(listOfNotNull(
                        nextGroupItems?.let { BrandSafetyChecker.check(it, nextAd.ad, nextAd.brandSafetyKeys).doOnError { nextAd.ad.page = nextAd.ad.page + 2 } },
                        lastGroupItems?.let { BrandSafetyChecker.check(it, nextAd.ad, nextAd.brandSafetyKeys).doOnError { nextAd.ad.page = nextAd.ad.page + 1 } }
                    )).toObservable<Unit>()
                        .let { ObservableUtils.ioThenMain(it) }
                        .doOnComplete {
                            // Runs only when both checks complete; a flip that starts first ends
                            // the wait without placing the ad, and doFinally clears the manager's
                            // loading state either way.
                            adManager.onAdPlaced(nextAd)
                            addGroupForAd(nextAd)
                        }
                        .doOnError {
                            nextAd.ad.metricValues?.ad_unsafe_position?.let { unsafePositionUrl ->
                                AdManager.trackMetric(unsafePositionUrl, nextAd.ad, false, false)
                            }
                        }
                        .takeUntil(FlipEvents.events().filter { it.type == FlipEvents.Message.FLIP_STARTED })
                        .doFinally { adManager.setLoading(false) }
                        .subscribe(ErrorHandler())
                } else {
                    addGroupForAd(nextAd)
                }
            } else {
                if (log.isEnabled) {
                    Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Ad was invalid :(")
                }
            }
        }
    }

    @Synchronized
    private fun addUngroupedItem(item: FeedItem) {
        // Only allowed items are added, and section covers are left out when suppressCover is set.
        // Then the pending ad, more pages and a full-page ad are tried, in that order.
        if (ItemFilters.isAllowed(item) && (!suppressCover || !item.isSectionCover)) {
            ungroupedItems = ungroupedItems + item
            placeNextAd()
            fillPages()
            placeFullPageAd()
        }
    }

    @Synchronized
    private fun replaceFirstGroup(loadFeedOnEmpty: Boolean) {
        // Replaces index 0 only when a cover was created, so groups must not be empty at that
        // point.
        createFavoriteCover(loadFeedOnEmpty)?.let { newGroup -> groups = groups.toMutableList().also { it[0] = newGroup } }
    }

    /**
     * Appends the loading page once, at the end; returns whether it was added.
     */
    fun showLoadingGroup(): Boolean {
        return if (!groups.contains(loadingGroup)) {
            groups = groups + loadingGroup
            true
        } else {
            false
        }
    }

    /**
     * Looks for an ad on the landed page: the group's ad, the first item's flint ad, or the
     * franchise's flint ad. It reports the page to the manager, then tries a full-page ad, fills
     * pages and logs the end of the feed once.
     */
    fun onPageLanded(pageIndex: Int) {
        val log = paginatorLog
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Landed on page $pageIndex")
        }
        val group = groups.getOrNull(pageIndex)
        if (group != null) {
            val adOnPage = group.ad?.ad
                ?: group.items.firstOrNull { it.flintAd != null }?.flintAd
                ?: group.franchiseMeta?.item?.flintAd
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Ad here: ${adOnPage?.ad_id}")
            }
            adManager.onPageShown(pageIndex, adOnPage, group.items.size, getActivity(), null, groups) { seenAd ->
                usageTracker.trackAdSeen(seenAd)
                // Full-page ads use their own page; native ads use the landed index.
                val page = if (!seenAd.isNative) seenAd.page else pageIndex
                // Example: native ad seen at page 9 with lastAdIndex 4 and min 3 gives 4 content
                // pages since the last ad, so drift is 1.
                val contentPagesSinceLastAd = page - adManager.lastAdIndex - 1
                val drift = contentPagesSinceLastAd - seenAd.min_items_before_shown
                UsageEvents.trackAdPlacement(section, page, seenAd.position - 1, drift, seenAd)
                seenAd.placementIndex = page
                seenAd.adDrift = drift
                seenAd.sectionId = section.sectionId
                val adLog = AdManager.log
                if (adLog.isEnabled) {
                    Log.d(
                        if (adLog === Logger.main) Logger.tag else "${Logger.tag}: ${adLog.name}",
                        "Ad placement usage event: Ad ${seenAd.position - 1} (${seenAd.ad_type} - ${seenAd.item?.type}) at index $page, contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${seenAd.min_items_before_shown}, drift: $drift"
                    )
                }
            }
        }
        placeFullPageAd()
        fillPages()

        // Submitted once, when the user lands on the last page with no ungrouped items and nothing
        // more to load.
        if (!endOfFeedLogged && pageIndex == groups.size - 1 &&
            ungroupedItems.isEmpty() &&
            !section.hasMoreItems()) {
            val event = UsageEvents.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event[UsageEvent.CommonEventData.page_num] = groups.size
            // For a board with a root topic, the root topic replaces the section id.
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event[UsageEvent.CommonEventData.section_id] = section.meta.rootTopic
            }
            event[UsageEvent.CommonEventData.method] = if (section.isTapToReload) "tap_to_reload" else "never_load_more"
            // Counts the user's sections that are not hidden; tap_count holds the section's item
            // count.
            event[UsageEvent.CommonEventData.number_items] = FlipboardManager.instance.user.sections.count { !it.isHidden }
            event[UsageEvent.CommonEventData.tap_count] = section.items.size
            event.submit()
            endOfFeedLogged = true
        }
    }

    /**
     * Does nothing without an activity. Restores pages and ungrouped items from the bundle, or
     * starts with only the loading page. Then it subscribes to the section's event bus, merging
     * cached items when this is a fresh app start with no bundle and no fetch in progress, or when
     * the section is local. It refreshes only when there is no bundle, and listens for consent.
     */
    @SuppressLint("CheckResult")
    @Synchronized
    fun restoreState(bundle: Bundle?) {
        val activity = getActivity() ?: return
        var restoredGroups: List<Group>? = null
        if (bundle != null) {
            bundle.getParcelableArrayList<Group>(STATE_KEY_GROUPED_ITEMS)?.let { bundledGroups ->
                section.prepareForRestore()
                // Keeps only pages whose item count matches their template. Example: a page with a
                // three-item template restored with two items is dropped.
                restoredGroups = bundledGroups.filter { it.items.size == it.template.numberOfItems }
            }
        }
        val outputGroups = restoredGroups
        if (outputGroups != null) {
            groups = outputGroups
            bundle?.getStringArrayList(STATE_KEY_UNGROUPED_ITEM_IDS)?.let { ungroupedItemIds ->
                ungroupedItems = ungroupedItemIds.mapNotNull { section.findItemById(it) }
            }
        } else {
            groups = listOf(loadingGroup)
        }
        adsNeedInit = true

        var sectionData = section.itemEventBus.events()
        val useCached = if (bundle == null && !section.isFetching) true else false
        // If app is fresh start.
        val isFreshAppStart = !FlipboardManager.instance.appSession.hasStarted()

        // Cached items are used instead of a refresh when the section is local, or on a fresh app
        // start without a bundle while the section is not fetching.
        val fetch = !(useCached && isFreshAppStart) && !section.isLocal
        if (fetch) {
            val log = paginatorLog
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Not using cached items")
            }
        } else {
            val log = paginatorLog
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Trying to use cached items")
            }
            var isFirstItem = true
            // The cached stream runs through its own handleSectionEvents. Its first item sets
            // navFrom to "cache", and ignoreElements lets only completion or errors reach the
            // merged stream.
            sectionData = sectionData.mergeWith(
                section.existingItems.handleSectionEvents()
                    .filter { it is Section.SectionEvent.Item }
                    .doOnNext {
                        if (isFirstItem) {
                            isFirstItem = false
                            navFrom = "cache"
                        }
                    }
                    .ignoreElements()
                    .toObservable()
            )
        }

        // Bound to the activity, so the subscription ends with it.
        fetchSubscription = sectionData.handleSectionEvents().bindTo(activity).subscribe()
        // The refresh starts once the paginator listens, so none of its events is missed.
        if (fetch && bundle == null) {
            FeedUpdater.refresh(section, true, false, 0)
        }

        subscriptions?.add(
            ObservableUtils.onMainThread(ConsentManager.eventBus.events().bindTo(activity))
                .doOnNext {
                    // Acts only if an ad fetch was waiting for consent; it retries fetchIfReady
                    // and then clears the flag.
                    if (adManager.pendingConsent) {
                        val log = AdManager.log
                        if (log.isEnabled) {
                            Log.d(
                                if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "[${section.title}] consent ready is called, fetch an Ad"
                            )
                        }
                        fetchIfReady()
                        adManager.pendingConsent = false
                    }
                }
                .doOnError { throwable -> ErrorReporter.report(throwable, null) }
                .subscribe()
        )

        subscriptions?.add(
            ObservableUtils.onMainThread(GdprManager.eventBus.events().bindTo(activity))
                .doOnNext {
                    // Same retry, for GDPR consent events.
                    if (adManager.pendingConsent) {
                        val log = AdManager.log
                        if (log.isEnabled) {
                            Log.d(
                                if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                "[${section.title}] GDPR consent ready is called, fetch an Ad"
                            )
                        }
                        fetchIfReady()
                        adManager.pendingConsent = false
                    }
                }
                .doOnError { throwable -> ErrorReporter.report(throwable, null) }
                .subscribe()
        )
    }

    /**
     * Releases the ad manager, destroys the web views of ads on every page and disposes all
     * subscriptions. subscriptions becomes null, so later adds do nothing.
     */
    fun destroy() {
        val log = paginatorLog
        if (log.isEnabled) {
            Log.d(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}", "Destroying paginator $this")
        }
        adManager.release()

        groups.forEach { group ->
            group.items.filter { it.isAdWithWebView }.forEach {
                it.adHolder?.let { holder -> destroyAdView(holder) }
            }
        }

        fetchSubscription?.dispose()
        fetchSubscription = null

        subscriptions?.forEach { it.dispose() }
        subscriptions = null
        pendingSubscription?.dispose()
        pendingSubscription = null
    }

    /**
     * Acts only on pages strictly before currentPage that are not the last ad index. Web-view ads
     * are taken out: a one-item page is removed, and a larger page is rebuilt from its other items
     * with a template of matching size, or removed if none fits. The ad views are destroyed
     * afterwards.
     */
    @Synchronized fun onGroupFlippedAway(group: Group) {
        val index = groups.indexOf(group)

        if (index < 0 || index > currentPage - 1 || index == adManager.lastAdIndex) {
            return
        }

        val containsUnsafeAd = group.items.any { it.isAdWithWebView }

        if (containsUnsafeAd) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("Removing ad after flipping away. Group has ${group.items.size} items")

            if (group.items.size == 1) {
                // We don't have anything to replace this with, just skip it altogether.
                groups = groups - group
            } else {
                val singlesOnGroup = group.items.filter { !it.isAdWithWebView }
                // Example: a three-item page with one web-view ad needs a two-item template.
                val templateForSinglesOnGroup = FlipboardManager.instance.pageTemplates.firstOrNull { it.numberOfItems == singlesOnGroup.size }

                if (templateForSinglesOnGroup == null) {
                    ErrorReporter.report(IllegalStateException("Couldn't find template for group " +
                        "with ${singlesOnGroup.size} items"))

                    // Just skip it.
                    groups = groups - group
                } else {
                    groups = groups.map {
                        if (it === group)
                            Group(section, templateForSinglesOnGroup, singlesOnGroup, group.pagebox, true, viewWidth, viewHeight, false)
                        else it
                    }
                }
            }

            group.items.filter { it.isAdWithWebView }.forEach {
                it.adHolder?.let { holder -> destroyAdView(holder) }
            }
        }
    }

    /** A story the user hid leaves its page, which is laid out again with the stories it keeps, or goes when none (or no layout for them) is left. */
    @Synchronized private fun removeHiddenItems() {
        // Returning early avoids reassigning groups, and so avoids a notification, when nothing
        // was removed.
        if (groups.none { it.items.any(section::isItemRemoved) }) return
        groups = groups.mapNotNull { group ->
            val kept = group.items.filterNot(section::isItemRemoved)
            // A page with no removed items keeps its instance, so identity checks still match it.
            if (kept.size == group.items.size) group
            else FlipboardManager.instance.pageTemplates.firstOrNull { kept.isNotEmpty() && it.numberOfItems == kept.size }
                ?.let { Group(section, it, kept, group.pageType, group.pagebox) }
        }
    }

    @Synchronized fun setGroupsById(id: String) {
        // Removes every page of the franchise with this id, refills the pages and shows a toast.
        groups = groups.filter { id != it.franchiseMeta?.item?.id }
        fillPages()
        getActivity()?.let { ToastUtils.show(it, it.getString(R.string.franchise_removed)) }
    }

    fun saveState(): Bundle {
        // The section is persisted on a background thread, so this returns without waiting for it.
        FlipboardManager.instance.runInBackground { section.persist() }

        return Bundle().apply {
            putParcelableArrayList(
                STATE_KEY_GROUPED_ITEMS, ArrayList<Group>().also { savedState ->
                    groups.filter { it.pageType === Group.PageType.REGULAR || it.pageType === Group.PageType.FAVORITE_COVER }.toCollection(savedState)
                }
            )

            // Ids only; restoreState looks them up again in the section.
            putStringArrayList(
                STATE_KEY_UNGROUPED_ITEM_IDS, ArrayList(ungroupedItems.map { it.id })
            )
        }
    }

    fun onCurrentPageChanged(newPageIndex: Int) {
        // Stored without clamping; the next groups assignment clamps it.
        currentPage = newPageIndex
        fetchMoreIfNeeded(newPageIndex)
        placeNextAd()
        // Past the first page, a synthetic rate-me item with a timestamp id may be prepended, and
        // the launch count and time are saved.
        if (newPageIndex > 0 && RateMeHelper.shouldShow()) {
            val rateItem = FeedItem().apply {
                type = "synthetic-rate-me"
                id = "synthethic-rate-me-${System.currentTimeMillis()}"
            }

            synchronized(this@SectionPaginator) {
                // Prepended, so it is the next item grouped.
                ungroupedItems = listOf(rateItem) + ungroupedItems
            }
            FlipboardManager.instance.let {
                it.sharedPreferences.edit().putInt("rate_launch", it.launchCount)
                    .putLong("rate_time", System.currentTimeMillis())
                    .apply()
            }
        }
        // Fills more when two or fewer pages remain; example: 10 pages at current 8.
        if (groups.size - currentPage <= 2) fillPages()
    }

    @SuppressLint("CheckResult")
    fun setViewSize(viewWidth: Int, viewHeight: Int) {
        // An unchanged size returns early and triggers no relayout.
        if (this.viewWidth == viewWidth && this.viewHeight == viewHeight) return

        this.viewWidth = viewWidth
        this.viewHeight = viewHeight
        // The empty observable only moves fillPages onto a background thread. Single-page sections
        // fill with numberToFill 1.
        ObservableUtils.inBackground(Observable.empty<Any>()).doOnComplete {
            if (section.isSinglePage) {
                fillPages(1)
            } else {
                fillPages()
            }
        }.subscribe()
    }

    /**
     * Scans forward from currentPage + 1, skipping AD pages and pages whose first item carries a
     * flint ad, and inserts at the first other page, or at the end. Example: currentPage 3, page 4
     * AD, page 5 native ad, page 6 regular, so the insert goes at 6.
     */
    @Synchronized
    fun createPageAfterCurrentGroup(insertedItem: FeedItem) {
        var page = currentPage
        while (++page < groups.size) {
            if (groups[page].pageType === Group.PageType.AD) {
                continue
            }
            val ad = groups[page].items?.firstOrNull()?.flintAd
            if (ad == null) {
                break
            }
        }

        val updatedGroups = groups.toMutableList()
        updatedGroups.add(page, Group(section, SectionGroups.singleItemTemplate(), insertedItem, Group.PageType.REGULAR))
        groups = updatedGroups
    }

    companion object {
        /**
         * Bundle keys shared by saveState and restoreState.
         */
        const val STATE_KEY_GROUPED_ITEMS = "grouped_items"
        const val STATE_KEY_UNGROUPED_ITEM_IDS = "ungrouped_item_ids"

        /**
         * Here it picks favorites-cover tile candidates: posts, videos, storyboard sections or
         * disco modules that are allowed and not removed.
         */
        fun isAdEligible(section: Section, item: FeedItem): Boolean {
            return (item.isPost || item.isVideo || item.isStoryboardSection || item.isDiscoMod) &&
                ItemFilters.isAllowed(item) &&
                !section.isItemRemoved(item)
        }
    }
}
