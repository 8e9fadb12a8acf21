/*
 * Pages view-history rows from the DAO and uses the search query when a search string is set. The
 * sign of a key picks the direction and its magnitude is a time in seconds. A prepend gets the
 * negated time of the page's first row, and an append gets the time of its last row. Any exception
 * becomes an error result.
 */
package app.history

import androidx.paging.PagingSource
import androidx.paging.PagingState

class ViewHistoryPagingSource(
    private val viewHistoryDao: ViewHistoryDao,
    private val searchString: String?
) : PagingSource<Long, ViewHistoryEntity>() {
    override suspend fun load(params: LoadParams<Long>): LoadResult<Long, ViewHistoryEntity> {
        return try {
            val afterTime: Long
            val order: List<ViewHistoryEntity>
            // The first load has no key, so it gets -1 and takes the reversed branch with a time
            // of 1.
            var key = params.key ?: -1L
            var reversed = false

            // A negative key requests the items in reverse order
            if (key < 0) {
                key *= -1
                reversed = true
            }

            if (searchString == null) {
                afterTime = key
                order = viewHistoryDao.queryRecent(afterTime, reversed, params.loadSize).orEmpty()
            } else {
                afterTime = key
                order = viewHistoryDao.queryWithSearch(afterTime, reversed, searchString, params.loadSize).orEmpty()
            }
            // An empty page gives null for both keys, which ends paging in both directions.
            PagingSource.LoadResult.Page(
                data = order,
                prevKey = order.firstOrNull()?.let {
                    -it.timeViewedSeconds
                },
                nextKey = order.lastOrNull()?.timeViewedSeconds
            )
        } catch (e: Exception) {
            PagingSource.LoadResult.Error(e)
        }
    }

    /**
     * Every refresh restarts from the initial key, whatever the scroll position.
     */
    override fun getRefreshKey(state: PagingState<Long, ViewHistoryEntity>): Long? {
        return -1L
    }
}
