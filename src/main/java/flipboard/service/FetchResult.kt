/*
 * Holds fetched feed items plus two flags that callers may change afterwards.
 */
package flipboard.service

import flipboard.model.FeedItem

class FetchResult(val resultItems: MutableList<FeedItem>, var shouldFindNewTocItem: Boolean, var notifiedFetchEnd: Boolean = false)
