/*
 * Shows an item by its stripped title, or by its source URL when there is no title.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.model.FeedItem

/** The item a comment thread is about, shown above it by its title. */
class SocialItemPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setItem(item: FeedItem) {
        text = item.strippedTitle ?: item.sourceURL
    }
}
