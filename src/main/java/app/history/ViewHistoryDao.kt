/*
 * Room access to history rows, paged by time_viewed (in seconds) in either direction and always
 * ordered newest first.
 */
package app.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Both queries compare strictly: with timeViewed 1000 and isNewerThan false, rows below 1000 come
 * back newest first up to limit, and a row at exactly 1000 is left out.
 */
@Dao
interface ViewHistoryDao {
    /**
     * REPLACE overwrites a row that has the same id, so viewing an item again refreshes its time
     * instead of adding a duplicate.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(historyEntity: ViewHistoryEntity): Long?

    @Query("SELECT * FROM view_history WHERE CASE WHEN :isNewerThan THEN time_viewed > :timeViewed ELSE time_viewed < :timeViewed END ORDER BY time_viewed DESC LIMIT :limit")
    suspend fun queryRecent(timeViewed: Long, isNewerThan: Boolean, limit: Int): List<ViewHistoryEntity>?

    @Query("SELECT * FROM view_history WHERE (CASE WHEN :isNewerThan THEN time_viewed > :timeViewed ELSE time_viewed < :timeViewed END) AND (title LIKE '%' || :searchString || '%' OR publisher_name LIKE '%' || :searchString || '%' OR domain_name LIKE '%' || :searchString || '%') ORDER BY time_viewed DESC LIMIT :limit")
    suspend fun queryWithSearch(timeViewed: Long, isNewerThan: Boolean, searchString: String?, limit: Int): List<ViewHistoryEntity>?
}
