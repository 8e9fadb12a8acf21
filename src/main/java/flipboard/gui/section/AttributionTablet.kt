/*
 * A text view showing the item's author display name, or its source domain when there is none,
 * hidden when neither gives any text.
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

/** The item's author line on a card; white on an image, the theme's text colour elsewhere. */
class AttributionTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    fun bind(section: Section, item: FeedItem) {
        text = item.authorDisplayName ?: item.sourceDomain
        visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setInverted(inverted: Boolean) {
        // The inverted colour is a fixed resource. Otherwise the title colour is read from the
        // current theme's attribute.
        setTextColor(if (inverted) context.getColor(BackgroundResources.title_inverted) else context.getAttrColor(ColorRes.title_color))
    }
}
