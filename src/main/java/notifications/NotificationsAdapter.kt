package notifications

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardPrefs

/** The rows of the notifications list; notifications newer than the last one read show in bold. */
class NotificationsAdapter(private val activity: FlipboardActivity) : BaseAdapter() {
    private var rows: List<NotificationItem> = emptyList()
    private var readUpTo = FlipboardPrefs.getPreferences().getLong(KEY_READ_UP_TO, 0)

    fun setItems(items: List<NotificationItem>) {
        rows = items
        notifyDataSetChanged()
    }

    /** The item of each row, a blank one for a placeholder row, so that list positions index it. */
    fun items(): List<FeedItem> = rows.map { it.item ?: FeedItem() }

    /** Notifications dated up to [date] are read. */
    fun markRead(date: Long) {
        if (date <= readUpTo) return
        readUpTo = date
        FlipboardPrefs.getPreferences().edit().putLong(KEY_READ_UP_TO, date).apply()
        notifyDataSetChanged()
    }

    override fun getCount() = rows.size

    override fun getItem(position: Int): NotificationItem = rows[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView ?: TextView(activity).apply { setPadding(32, 24, 32, 24) }
        val row = rows[position]
        view.text = when (row.type) {
            NotificationItem.TYPE_LOADING -> activity.getString(R.string.notifications_loading)
            NotificationItem.TYPE_EMPTY -> activity.getString(R.string.notifications_empty)
            else -> row.item?.text
        }
        view.setTypeface(null, if (row.item != null && row.item.dateCreated > readUpTo) Typeface.BOLD else Typeface.NORMAL)
        return view
    }

    companion object {
        private const val KEY_READ_UP_TO = "notifications_read_up_to"
    }
}
