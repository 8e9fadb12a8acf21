/*
 * Defines the Room database for the view history table, opened through a lazily built singleton.
 * On every open it recreates a trigger that, after each insert, deletes all rows except the newest
 * ones by time_viewed, up to the configured maximum. Upgrading from schema 1 adds descriptive
 * columns and fills them from each row's stored item JSON, and upgrading from 2 recomputes
 * publisher names the same way. Both backfills go through updateAllItems, which deletes any row it
 * could not rewrite.
 */
package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import app.history.ValidItemJsonConverter
import app.history.ViewHistoryDao
import app.history.ViewHistoryEntity
import app.history.ViewHistoryHelper
import app.ads.CrashReporter

@Database(entities = [ViewHistoryEntity::class], version = 3, exportSchema = false)
@TypeConverters(ValidItemJsonConverter::class)
abstract class ViewHistoryDatabase : RoomDatabase() {
    abstract fun getViewHistoryDao(): ViewHistoryDao

    companion object {
        /**
         * The limit is read from the config when the companion is initialised and built into the
         * SQL text.
         */
        private val trimTriggerSql = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${AppConfig.getConfig().historyMaxItemCount});
            END;
        """.trimIndent()
        private val triggerCallback = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                // Dropping first lets this SQL replace an older trigger body, because CREATE
                // TRIGGER IF NOT EXISTS on its own would keep an existing trigger.
                db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                db.execSQL(trimTriggerSql)
            }
        }

        /**
         * A plain query with no arguments, used to walk every row during migrations.
         */
        private val allItemsQuery = object : SupportSQLiteQuery {
            override val sql: String = "SELECT * FROM view_history"

            override fun bindTo(statement: SupportSQLiteProgram) {
            }

            override val argCount: Int = 0
        }

        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The column and index changes are committed in their own transaction before the
                // backfill, which opens a separate one inside updateAllItems.
                database.beginTransaction()

                database.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
                // A NOT NULL column needs a default so that existing rows can take it.
                database.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX type_index ON view_history(item_type)")

                database.setTransactionSuccessful()
                database.endTransaction()

                // Backfills the new columns from each row's stored item.
                updateAllItems(database) { values, item ->
                    values.put("title", ViewHistoryHelper.getItemTitle(item))
                    values.put("publisher_name", ViewHistoryHelper.getAuthorName(item))
                    values.put("domain_name", item.sourceDomain)
                    values.put("item_type", item.type)
                }
            }
        }

        private val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Only publisher_name is rewritten, and the other columns keep their values.
                updateAllItems(database) { values, item -> values.put("publisher_name", ViewHistoryHelper.getAuthorName(item)) }
            }
        }

        /**
         * Schema version numbers:
         * v1: Initial schema
         * v2: Add title, publisher name, domain name and item type columns
         * v3: Recompute publisher names
         */
        private val databaseLazy = lazy {
            // Both migrations are registered, so Room can chain them to move a version 1 database
            // to version 3.
            Room.databaseBuilder(FlipboardManager.instance.appContext,
                    ViewHistoryDatabase::class.java, "view_history_database")
                    .addCallback(triggerCallback)
                    .addMigrations(migration1To2)
                    .addMigrations(migration2To3)
                    .build()
        }

        /**
         * Reads every row, decodes its valid_item JSON, lets update fill values for that row and
         * writes them back by id, all inside one transaction opened while the cursor is open.
         */
        private fun updateAllItems(database: SupportSQLiteDatabase, update: (ContentValues, ValidItem<FeedItem>) -> Unit) {
            // One ContentValues object is reused and cleared for each row, so values from an
            // earlier row never carry into the next.
            val values = ContentValues()
            database.query(allItemsQuery).use { cursor ->
                database.beginTransaction()

                val converter = ValidItemJsonConverter()
                val updatedIds = ArrayList<String>()
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val json = cursor.getString(cursor.getColumnIndex("valid_item"))
                        val item = converter.fromJson(json)

                        values.clear()
                        update(values, item)
                        // With CONFLICT_IGNORE, a conflicting update leaves the row unchanged
                        // instead of stopping the loop.
                        database.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, values, "id=?", arrayOf(id))
                        updatedIds.add(id)
                    } catch (e: Exception) {
                        CrashReporter.logNonFatal(e)
                    }
                }

                // Rows that were not updated are removed before the transaction is committed
                if (updatedIds.isNotEmpty()) {
                    // For three updated ids this builds id NOT IN (?,?,?), with one placeholder
                    // per id.
                    val where = "id NOT IN (" + "?,".repeat(updatedIds.size - 1) + "?)"
                    database.delete("view_history", where, updatedIds.toTypedArray())
                } else {
                    // If no row was updated, every row is deleted, which also covers an empty
                    // table.
                    database.execSQL("DELETE FROM view_history")
                }

                database.setTransactionSuccessful()
                database.endTransaction()
            }
        }

        /**
         * The first access builds the database through databaseLazy, and later accesses return the
         * same one.
         */
        val instance by databaseLazy
    }
}
