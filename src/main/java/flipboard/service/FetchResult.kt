package flipboard.service

import flipboard.model.FeedItem

/**
 * Result items plus flags that stay changeable while the fetch is handled.
 */
private class FetchResult(val resultItems: List<FeedItem>, var shouldFindNewTocItem: Boolean, var notifiedFetchEnd: Boolean = false)
