/*
 * Holds one search result in public Java fields, and the companion names the feedType strings for
 * topic, profile and the loading placeholder row. SearchResultCategory groups results of one kind.
 * remoteid is typed Any?, so readers must handle both a string and a number.
 */
package flipboard.model

/** One result of a search: a topic, a profile, a magazine. */
class SearchResultItem {
    /** Sent as a string or a number. */
    @JvmField var remoteid: Any? = null
    @JvmField var feedType: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var imageURL: String? = null
    @JvmField var userid: String? = null
    @JvmField var verifiedType: String? = null
    @JvmField var customizationType: String? = null
    /** The image is the source's icon, shown smaller. */
    @JvmField var isFavicon = false
    @JvmField var magazineAuthor: String? = null
    /** Counts such as followers, ready to show. */
    @JvmField var metricsDisplay: String? = null

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_PROFILE = "profile"
        /** The row shown while results load. */
        const val FEED_TYPE_LOADING = "loading"
    }
}

/** Search results of one kind. */
class SearchResultCategory {
    /**
     * A val that starts as null, so readers must handle null.
     */
    val searchResultItems: List<SearchResultItem>? = null
}
