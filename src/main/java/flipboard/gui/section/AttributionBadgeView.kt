/*
 * An image view showing one of three attribution icons. The enum ties each kind to its drawable.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.res.DrawableRes

/** The small badge beside an attribution: whether the item was added to a magazine, liked or tweeted. */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    enum class AttributionType(val icon: Int) {
        ADD(DrawableRes.attribution_add), LIKE(DrawableRes.attribution_like), TWEET(DrawableRes.attribution_tweet)
    }

    fun setAttribution(attribution: AttributionType) {
        setImageResource(attribution.icon)
        // The content description is the enum name in lower case, for example LIKE becomes "like",
        // so screen readers name the badge.
        contentDescription = attribution.name.lowercase()
    }
}
