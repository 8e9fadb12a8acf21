/*
 * Holds what the search screen shares: one event bus, the recent searches and the conversion of
 * server results into rows for each tab. saveRecentSearch reads the stored JSON list, puts the new
 * query first, trims the list, writes it back and posts SuggestionEvent so that views showing
 * suggestions reload. buildTabItems flattens the result categories, groups them by feed type and
 * fills the top tab with headed groups and each matching tab with that kind's rows. trackEvent
 * submits a usage event for a search action.
 */
package app.search.ui

import bus.EventBus
import com.google.gson.reflect.TypeToken
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import json.JsonUtils

/**
 * What the search screen's views share: the bus they listen on, the recent searches kept in
 * "recent_search_suggestions" (newest first) and the rows built from the server's results.
 */
object SearchHelper {
    const val RECENT_SEARCHES_KEY = "recent_search_suggestions"
    /**
     * The newest searches are kept. With ten already saved, a new query pushes the oldest one out.
     */
    private const val MAX_RECENT_SEARCHES = 10
    const val FEED_TYPE_STORY = "story"

    /**
     * A single bus for every search view. SuggestionEvent is posted here after each save.
     */
    val eventBus = EventBus<SearchEvent>()

    sealed class SearchEvent {
        /** The recent searches changed. */
        object SuggestionEvent : SearchEvent()

        /** Results for what is being typed. */
        class TypeaheadEvent(val query: String, val results: List<SearchResultItem>) : SearchEvent()
    }

    /** Keeps [query] first among the recent searches, once, whatever its case. */
    fun saveRecentSearch(query: String) {
        val prefs = FlipboardManager.instance.sharedPreferences
        // A missing preference or a null parse result is treated as no saved searches.
        val saved = JsonUtils.fromJson<List<String>>(prefs.getString(RECENT_SEARCHES_KEY, null), object : TypeToken<List<String>>() {}.type).orEmpty()
        // Example: with saved ["Cats", "dogs"] and query "cats", the result is ["cats", "dogs"].
        // The earlier entry differs only in case, so it is dropped and the query appears once,
        // spelled as it was typed now.
        val recent = (listOf(query) + saved.filter { !it.equals(query, ignoreCase = true) }).take(MAX_RECENT_SEARCHES)
        // apply updates the in-memory preferences at once, so listeners that react to the event
        // below already read the new list.
        prefs.edit().putString(RECENT_SEARCHES_KEY, JsonUtils.toJson(recent)).apply()
        eventBus.post(SearchEvent.SuggestionEvent)
    }

    /**
     * The rows of each tab of [SearchPagerAdapter] for [categories]: the top tab gets every kind
     * under its header, the others the results of their kind; a tab without results gets the empty row
     * (the story tab too, until its stories come).
     */
    fun buildTabItems(adapter: SearchPagerAdapter, categories: List<SearchResultCategory>): List<List<SearchListItem>> {
        // One list per page of the adapter. Index 0 is the top tab, which collects every kind.
        val tabs = List(adapter.count) { mutableListOf<SearchListItem>() }
        // a story result names the feed of the stories, which the story tab shows (SearchPhoneActivity.loadStories)
        val byType = categories.flatMap { it.searchResultItems.orEmpty() }.filter { it.feedType != FEED_TYPE_STORY }.groupBy { it.feedType ?: "section" }
        // groupBy keeps the order in which each type first appears. The index is 0 only for the
        // first group, so only the first header has no separator.
        byType.entries.forEachIndexed { index, (type, results) ->
            val title = adapter.positionForCategory(type).takeIf { it > 0 }?.let { adapter.getPageTitle(it).toString() } ?: type
            tabs[0] += HeaderItem(title, index > 0)
            tabs[0] += results.map(::rowFor)
            // Only positions above 0 get a copy of the rows, so the top tab is never filled twice.
            // A type without a tab of its own appears only in the top tab.
            adapter.positionForCategory(type).takeIf { it > 0 }?.let { position -> tabs[position] += results.map(::rowFor) }
        }
        // Every tab left without rows gets EmptyItem as its only row. This includes the story tab,
        // because story results were filtered out above.
        tabs.filter { it.isEmpty() }.forEach { it += EmptyItem }
        return tabs
    }

    /**
     * Topic results become tags and "magazine" results become magazine rows. Every other feed
     * type, including a null one, becomes a general row.
     */
    private fun rowFor(result: SearchResultItem): SearchListItem = when (result.feedType) {
        SearchResultItem.FEED_TYPE_TOPIC -> TopicTagListItem(result)
        "magazine" -> MagazineItem(result)
        else -> GeneralItem(result)
    }

    /**
     * The query, the search type and the method are recorded as target_id, type and method of a
     * tap_action event.
     */
    fun trackEvent(query: String?, searchType: String?, method: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.type, searchType)
            .set(UsageEvent.CommonEventData.target_id, query)
            .submit()
    }
}
