/*
 * A horizontal bar that keeps its toolbar child in a field for callers.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.res.IdRes
import flipboard.gui.actionbar.FLToolbar

/** The bar above an article on tablets, holding its toolbar. */
class SocialBarTablet(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    @JvmField
    var toolbar: FLToolbar? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children exist only once inflation ends; without such a child the field stays null.
        toolbar = findViewById(IdRes.toolbar)
    }
}
