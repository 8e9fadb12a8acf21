/*
 * A text view that fills the FLTextIntf role and can switch its link colour for dark backgrounds.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.res.R
import util.ObservableUtils

/** The app's text view. */
open class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs), FLTextIntf {
    /** Links in the text take the inverted text colour on a dark background, else the theme's link colour. */
    fun setInverted(inverted: Boolean) {
        // The attribute is resolved against this view's context, so the colour follows its theme.
        setLinkTextColor(if (inverted) ContextCompat.getColor(context, R.color.text_inverted) else ObservableUtils.resolveColor(context, android.R.attr.textColorLink))
    }
}
