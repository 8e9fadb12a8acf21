package app.history

import androidx.room.TypeConverter
import app.json.JsonDecoder
import app.json.JsonEncoder
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem

class ValidItemJsonConverter {
    @TypeConverter
    @Throws(ia.o_2::class)
    fun toJson(validItem: ValidItem<FeedItem>) : String {
        val json = JsonEncoder.encode(validItem.legacyItem)
        return json ?: throw ia.o_2("Failed to convert valid item to JSON string")
    }

    @TypeConverter
    @Throws(ia.o_2::class)
    fun fromJson(validItemStr: String) : ValidItem<FeedItem> {
        // toValidItem is called with false. A failed decode yields null, which is rethrown below
        // so that a bad row fails loudly.
        val validItem = JsonDecoder.decode(validItemStr, FeedItem::class.java)?.toValidItem(false)

        return validItem ?: throw ia.o_2("Failed to parse valid item from database")
    }
}
