/*
 * Builds a frame whose only child is a busy spinner. The spinner is square, sized from a dimension
 * resource, centered by gravity and tinted by a color filter on its indeterminate drawable.
 */
package app.ads

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import app.res.BackgroundResources
import app.res.DimenRes
import flipboard.gui.FLBusyView
import util.ColorUtils

/**
 * A frame holding a centered, tinted busy indicator.
 */
class BusyIndicatorView(context: Context) : FrameLayout(context) {
    init {
        val indicator = FLBusyView(context)
        val size = indicator.resources.getDimensionPixelSize(DimenRes.busyIndicatorSize)
        indicator.layoutParams = LayoutParams(size, size, Gravity.CENTER)
        indicator.indeterminateDrawable.setColorFilter(
            ColorUtils.colorFilter(context, BackgroundResources.busyIndicatorColor),
        )
        addView(indicator)
    }
}
