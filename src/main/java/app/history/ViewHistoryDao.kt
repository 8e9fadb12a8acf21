package app.history

/**
 * The insert result and query results can be null, so callers must handle a missing value.
 */
interface ViewHistoryDao {
    suspend fun insert(historyEntity: ViewHistoryEntity): Long?

    suspend fun queryRecent(timeViewed: Long, isNewerThan: Boolean, limit: Int): List<ViewHistoryEntity>?

    suspend fun queryWithSearch(timeViewed: Long, isNewerThan: Boolean, searchString: String?, limit: Int): List<ViewHistoryEntity>?
}
