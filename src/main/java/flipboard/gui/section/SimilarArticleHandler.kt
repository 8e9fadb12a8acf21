/*
 * Looks up a related story for a feed item after a configurable delay and inserts it into the
 * section. loadSimilarArticles waits, then fetchSimilarArticles calls the related-stories endpoint
 * off the main thread. The first result that is neither hidden nor already present goes to
 * insertSimilarItem on the main thread. Only one pending lookup is kept in subscription, and
 * insertedItems keeps inserted items from starting lookups of their own.
 */
package flipboard.gui.section

import settings.ButtonSettings
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads.DfpAdHelper
import app.ads.FlipLogger
import okhttp3.ResponseBody
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate
import java.util.concurrent.TimeUnit
import json.JsonParsers
import observers.ErrorHandler
import util.NullSentinel
import util.ObservableUtils

class SimilarArticleHandler(
    private val section: Section,
    private val insertHandler: (FeedItem) -> Unit
) {

    private var subscription: Disposable? = null
    /**
     * Items this handler has inserted; emptied only through clearInsertedItems or reset.
     */
    private val insertedItems = HashSet<FeedItem>()
    private val logger = FlipLogger.getLogger(SimilarArticleHandler::class.java.simpleName)

    private fun isDuplicateItem(feedItem: FeedItem): Boolean {
        // Matches on the chosen URL accessor across both the section's items and its mutable
        // items, so items inserted here also count as duplicates.
        fun isDuplicateUrl(id: (FeedItem) -> String?, f: FeedItem): Boolean {
            val url = id(f)
            return section.items.any { id(it) == url } || section.mutableItems.any { id(it) == url }
        }

        return if (feedItem.isAMP) {
            isDuplicateUrl(FeedItem::sourceAMPURL, feedItem)
        } else {
            isDuplicateUrl(FeedItem::sourceURL, feedItem)
        }
    }

    private fun fetchSimilarArticles(remoteId: String): Observable<List<FeedItem>> {
        val apiService = FlipboardManager.instance.flapClient.api

        // Each response is parsed into a stream of items; only group items with nested items pass,
        // and each emits its nested list, so one response may yield several lists.
        return ObservableUtils.subscribeOnIo(apiService.getRelatedStories(remoteId))
            .flatMap(::parseFeedItems)
            .filter(::hasNestedItems)
            .map(::itemsOf)
    }

    private fun parseFeedItems(response: ResponseBody): Observable<FeedItem> {
        // use closes the parser once its sequence has been copied into a list.
        return Observable.fromIterable(JsonParsers.gson(response.charStream(), FeedItem::class.java).use { it.asSequence().toList() })
    }

    private fun hasNestedItems(item: FeedItem): Boolean {
        return item.isGroup && !item.items.isNullOrEmpty()
    }

    private fun itemsOf(item: FeedItem): List<FeedItem> {
        return item.items.orEmpty()
    }

    private fun isInserted(feedItem: FeedItem): Boolean {
        return insertedItems.contains(feedItem)
    }

    private fun clearSubscription(): Unit {
        subscription = null
    }

    private fun fetchSimilarForLink(s: String): Observable<out List<FeedItem>> {
        return fetchSimilarArticles(s)
    }

    private fun insertSimilarItem(item: FeedItem) {
        val adHints = section.meta.adHints

        // Adds the item's source domain to the ad unit's "source_domains" value without repeats,
        // e.g. ["a.com"] plus "b.com" gives ["a.com", "b.com"], while "a.com" leaves it unchanged.
        // A missing or non-list value starts from an empty list, and kvs is replaced by an updated
        // copy.
        if (item.sourceDomain != null && adHints != null) {
            DfpAdHelper.findDfpAdUnit(adHints)?.let {
                val kvs = it.kvs
                if (kvs != null) {
                    val sourceDomains = (kvs["source_domains"] as? List<Any?>) ?: ArrayList<Any?>()
                    val newDomains = if (item.sourceDomain !in sourceDomains) {
                        sourceDomains + item.sourceDomain
                    } else {
                        sourceDomains
                    }
                    val newKvs = kvs.toMutableMap()
                    newKvs.put("source_domains", newDomains)
                    it.kvs = newKvs
                }
            }
        }

        logger.debug("Attempting to insert similar feed item: ${item.title}")
        insertHandler.invoke(item)
        // Recording the item and appending it to mutableItems makes later lookups treat it as
        // inserted and as a duplicate.
        insertedItems.plusAssign(item)
        section.mutableItems.plusAssign(item)
    }

    fun clearInsertedItems() {
        insertedItems.clear()
    }

    /** [clearInsertedItems], as the flip view's pages call it when the section is fetched anew. */
    fun reset() = clearInsertedItems()

    fun cancelSimilarInsertion(cancel: Boolean) {
        // Disposal also runs doFinally, which clears subscription.
        if (cancel) {
            logger.debug("Canceling similar article insertion")
            subscription?.dispose()
        }
    }

    fun loadSimilarArticles(feedItem: FeedItem) {
        val remoteId = feedItem.moreStoriesUserSectionLink?.remoteid
        when {
            remoteId.isNullOrEmpty() -> {
                logger.debug("No provided section links to retrieve similar stories.")
                return
            }
            else -> {
                // A delay of zero starts the lookup without waiting.
                val delay = ButtonSettings.getSimilarArticleDelaySeconds()

                // A negative delay disables similar article insertion
                if (delay < 0L) {
                    return
                }

                // Items inserted by this handler do not chain further lookups; any earlier pending
                // lookup is disposed so only the latest feed item is served.
                if (!isInserted(feedItem)) {
                    subscription?.dispose()

                    // The sentinel stands for "no suitable item" and is filtered out before insertion
                    val similarItem = Observable.just(remoteId)
                        .delay(delay, TimeUnit.SECONDS)
                        .flatMap(::fetchSimilarForLink)
                        .map { items ->
                            items.filter {
                                !FlipboardManager.instance.user.isItemHidden(it) && !isDuplicateItem(it)
                            }.firstOrNull() ?: NullSentinel.value()
                        }
                        .filter(NonEmptyFilter.instance) as Observable<FeedItem>

                    // Insertion runs on the main thread; doFinally clears the field on completion,
                    // error or disposal, and errors reach ErrorHandler.
                    subscription = ObservableUtils.observeOnMain(similarItem)
                        .doOnNext(::insertSimilarItem)
                        .doFinally(::clearSubscription)
                        .subscribeWith(ErrorHandler<FeedItem>())
                }
            }
        }
    }

    /**
     * Drops the sentinel so only real items reach insertSimilarItem.
     */
    private class NonEmptyFilter : Predicate<Any> {
        override fun test(t: Any): Boolean {
            return t != NullSentinel.value()
        }

        companion object {
            val instance = NonEmptyFilter()
        }
    }

}
