/*
 * A text view showing the paywall string, with two colours and two sizes. The init block sets the
 * card defaults: the normal colour at 11sp.
 */
package flipboard.gui.component

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import app.res.AppStrings
import app.res.R

/** The mark on an item that asks for a subscription: small on a card, larger and light over a full-bleed picture. */
class PaywallIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        setText(AppStrings.paywall_indicator)
        setOverlay(false)
        setUseSmallVariant(true)
    }

    fun setOverlay(overlay: Boolean) {
        // The overlay case uses the inverted text colour, for use over a picture.
        setTextColor(context.getColor(if (overlay) R.color.text_inverted else R.color.paywall_indicator))
    }

    fun setUseSmallVariant(small: Boolean) {
        // Sizes are in sp, so they follow the user's font scale: 11 for small, 14 otherwise.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (small) 11f else 14f)
    }
}
