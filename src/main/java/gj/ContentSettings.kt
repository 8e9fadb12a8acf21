/*
 * Holds single-value filter and sort enums and the mutable state interface that screens implement.
 */
package gj

/** How a screen filters, searches and sorts the sections it lists. */
object ContentSettings {
    enum class FeedFilter { ALL }

    enum class SortMode { USER_DEFINED }

    interface State {
        var isLoadingFeed: Boolean
        var feedFilter: FeedFilter
        var searchQuery: CharSequence
        var sortMode: SortMode
    }
}
