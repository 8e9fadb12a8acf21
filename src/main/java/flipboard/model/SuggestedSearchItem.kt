/*
 * An immutable suggestion row; the companion names the two type values, recent and trending.
 */
package flipboard.model

/** A row of the suggested searches: a recent or trending search, or the header above them. */
class SuggestedSearchItem(val itemText: String, val isHeaderTitle: Boolean, val type: String) {
    companion object {
        const val TYPE_RECENT = "recent"
        const val TYPE_TRENDING = "trending"
    }
}
