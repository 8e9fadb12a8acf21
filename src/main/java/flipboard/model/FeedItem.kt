package flipboard.model

/**
 * One item of a feed. A feed comes as a stream of items that ends with a "metadata" item: [eos]
 * set, and the [pageKey] of the next page while there is one.
 */
class FeedItem {
    var type: String? = null
    var id: String? = null
    var title: String? = null
    var eos = false
    var pageKey: String? = null
}
