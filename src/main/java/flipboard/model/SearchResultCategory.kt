package flipboard.model

/** The results of a search of one kind (topics, sources, people...). */
class SearchResultCategory {
    var category: String? = null
    var searchResultItems: List<SearchResultItem>? = null
}
