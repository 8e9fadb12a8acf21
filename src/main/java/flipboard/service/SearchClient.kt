package flipboard.service

import flipboard.model.SearchResultCategory
import io.reactivex.Observable

/** Section search on the app's server. */
class SearchClient(private val api: FlipboardApi) {
    /** The categories of results for [query], with more of them in the [seeMore] category. */
    fun search(query: String, seeMore: String): Observable<List<SearchResultCategory>> =
        api.searchSections(query, seeMore).map { it.searchResultCategories.orEmpty() }
}
