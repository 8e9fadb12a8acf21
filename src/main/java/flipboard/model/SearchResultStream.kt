/*
 * A server answer for a section search, with its results grouped into categories.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class SearchResultStream : FlipboardBaseResponse() {
    /* The results of a section search, by category. */
    var searchResultCategories: List<SearchResultCategory>? = null
}
