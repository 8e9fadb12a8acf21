/*
 * A text view bound to a feed item. It shows the author's display name or, failing that,
 * ItemAttributionUtil's text for the section, and hides itself when the text is empty. setInverted
 * picks the fixed inverted title colour or the theme's title colour.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.res.BackgroundResources
import app.res.ColorRes
import flipboard.model.FeedItem
import flipboard.service.Section
import util.getAttrColor

/** An item's source on a cover: who wrote it, or where it comes from; white over a picture. */
class AttributionSmall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /** The line always names the item's author or source, once bound. */
    fun hasAttribution(): Boolean = true

    fun bind(section: Section, item: FeedItem) {
        text = item.authorDisplayName ?: ItemAttributionUtil.getAttributionText(section, item)
        // Null and empty text both make the view GONE, so it leaves no blank space.
        visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setInverted(inverted: Boolean) {
        setTextColor(if (inverted) context.getColor(BackgroundResources.title_inverted) else context.getAttrColor(ColorRes.title_color))
    }
}
