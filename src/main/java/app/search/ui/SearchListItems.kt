/*
 * Defines the row kinds of the search lists. Each kind passes a fixed viewType to SearchListItem,
 * and the adapter uses that number to pick the view holder, so the numbers must stay distinct and
 * stable.
 */
package app.search.ui

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section

/** A topic result, shown as a tag. */
class TopicTagListItem(val searchResult: SearchResultItem) : SearchListItem(0)

/**
 * A magazine result, which rowFor picks for the "magazine" feed type.
 */
class MagazineItem(val searchResult: SearchResultItem) : SearchListItem(1)

/** A section or profile result. */
class GeneralItem(val searchResult: SearchResultItem) : SearchListItem(2)

/** "See more": more results of [query] in the [id] category, or a social [navigateUrl]. */
class MoreItem(val text: String, val query: String, val id: String, val isSocial: Boolean = false, val navigateUrl: String? = null) : SearchListItem(3)

/**
 * A row that leads to [url], showing [text].
 */
class NavigateMoreItem(val text: String, val url: String) : SearchListItem(4)

/**
 * buildTabItems sets showSeparator to false only for the first group header of the top tab.
 */
class HeaderItem(val title: String, val showSeparator: Boolean) : SearchListItem(5)

/** A tab with no results. */
object EmptyItem : SearchListItem(6)

/** Shown while results load. */
object LoadingItem : SearchListItem(8)

/**
 * A story of the story tab, kept together with the section it came from.
 */
class StoryItem(val postItem: PostItem<FeedItem>, val section: Section) : SearchListItem(9)
