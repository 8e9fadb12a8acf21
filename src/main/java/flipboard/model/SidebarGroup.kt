/*
 * A plain holder for a sidebar group, in which hints and metrics start as empty lists and items
 * may be null.
 */
package flipboard.model

/** A group of a section's sidebar: its items or metrics, where it shows ([renderHints]) and what it is for. */
class SidebarGroup {
    var title: String? = null
    var usageType: String? = null
    var renderHints: List<RenderHint> = emptyList()
    var items: List<FeedItem>? = null
    var metrics: List<Metric> = emptyList()

    /** "sidebar", "tabs"... */
    class RenderHint {
        var type: String? = null
    }
}
