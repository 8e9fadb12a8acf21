package app.search.ui

/** A row of the search results; [viewType] picks its view holder. */
abstract class SearchListItem(val viewType: Int)
