/*
 * Lets Room store a ValidItem column as a JSON string and read it back. Only the wrapped legacy
 * FeedItem is serialized. Reading parses a FeedItem and wraps it again, and a null result from
 * either step becomes a JsonParseException.
 */
package app.history

import androidx.room.TypeConverter
import com.google.gson.JsonParseException
import json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem

class ValidItemJsonConverter {
    @TypeConverter
    @Throws(JsonParseException::class)
    fun toJson(validItem: ValidItem<FeedItem>) : String {
        val json = JsonUtils.toJson(validItem.legacyItem)
        return json ?: throw JsonParseException("Failed to convert valid item to JSON string")
    }

    @TypeConverter
    @Throws(JsonParseException::class)
    fun fromJson(validItemStr: String) : ValidItem<FeedItem> {
        val validItem = JsonUtils.fromJson(validItemStr, FeedItem::class.java)?.toValidItem(false)

        return validItem ?: throw JsonParseException("Failed to parse valid item from database")
    }
}
