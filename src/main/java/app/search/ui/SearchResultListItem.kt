/*
 * Wraps one SearchResultItem as a row in a list of SearchListItem.
 */
package app.search.ui

import flipboard.model.SearchResultItem

class SearchResultListItem(val searchResultItem: SearchResultItem) : SearchListItem(0)
