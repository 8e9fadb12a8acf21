/*
 * Holds one title string as a SearchListItem row, as used by TypeaheadView.
 */
package app.search.ui

class SearchTitleListItem(val title: String) : SearchListItem(7)
