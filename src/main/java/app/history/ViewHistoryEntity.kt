/*
 * Room row for one viewed feed item, keyed by the item id. Title, publisher and domain are copied
 * out of the stored ValidItem so the DAO's LIKE search can match them. fromFeedItem builds these
 * rows and stamps the current time in seconds. Field-wise equals and hashCode support
 * diffCallback, which list adapters use to compare loaded rows.
 */
package app.history

import androidx.recyclerview.widget.DiffUtil
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.model.toValidItem

@Entity(tableName = "view_history", indices = [Index(value = ["item_type"], name = "type_index")])
class ViewHistoryEntity(
     @PrimaryKey val id: String, @ColumnInfo(name = "time_viewed") val timeViewedSeconds: Long, @ColumnInfo(name = "valid_item") val validItem: ValidItem<FeedItem>, val title: String?, @ColumnInfo(name = "publisher_name") val publisherName: String?, @ColumnInfo(name = "domain_name") val domainName: String?, @ColumnInfo(name = "item_type") val type: String
) {
     /**
      * Compares all seven fields, so two rows for the same id viewed at different times are
      * unequal.
      */
     override fun equals(other: Any?): Boolean {
          if (this === other) return true
          if (other !is ViewHistoryEntity) return false
          if (id != other.id) return false
          if (timeViewedSeconds != other.timeViewedSeconds) return false
          if (validItem != other.validItem) return false
          if (title != other.title) return false
          if (publisherName != other.publisherName) return false
          if (domainName != other.domainName) return false
          if (type != other.type) return false
          return true
     }

     /**
      * Uses the same fields as equals, combined with the 31-multiplier pattern; a null text field
      * adds 0, which keeps it consistent with equals.
      */
     override fun hashCode(): Int {
          var result = id.hashCode()
          result = 31 * result + timeViewedSeconds.hashCode()
          result = 31 * result + validItem.hashCode()
          result = 31 * result + (title?.hashCode() ?: 0)
          result = 31 * result + (publisherName?.hashCode() ?: 0)
          result = 31 * result + (domainName?.hashCode() ?: 0)
          result = 31 * result + type.hashCode()
          return result
     }

     override fun toString(): String {
          return "ViewHistoryEntity(id=$id, timeViewedSeconds=$timeViewedSeconds, validItem=$validItem, title=$title, publisherName=$publisherName, domainName=$domainName, type=$type)"
     }

     companion object {
          /**
           * Returns null when the item does not convert to a valid item or is not a post, section
           * link or video; callers then insert nothing.
           */
          fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
               val validItem = feedItem.toValidItem(false)
               if (validItem != null && (validItem is PostItem || validItem is SectionLinkItem || validItem is VideoItem)) {
                    // Time is stored in whole seconds, with the fraction truncated: 1700000123456
                    // ms becomes 1700000123.
                    return ViewHistoryEntity(id = validItem.id,
                            timeViewedSeconds = System.currentTimeMillis() / 1000,
                            validItem = validItem,
                            title = ViewHistoryHelper.getItemTitle(validItem),
                            publisherName = ViewHistoryHelper.getAuthorName(validItem),
                            domainName = validItem.sourceDomain,
                            type = validItem.type)
               }
               return null
          }

          val diffCallback: DiffUtil.ItemCallback<ViewHistoryEntity> = object : DiffUtil.ItemCallback<ViewHistoryEntity>() {
               override fun areItemsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                    // Items match by identity, not by id. Two separately loaded instances of one
                    // row count as different items, and areContentsTheSame is consulted only for
                    // the very same instance.
                    return oldItem === newItem
               }

               override fun areContentsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                    return oldItem == newItem
               }
          }
     }
}
