package util

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics

object AppBundleUtils {
    /** True until the application starts: code run outside the app (unit tests) sees test mode. */
    @JvmStatic
    var isUnitTest = true

    @JvmStatic
    var displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics

    /** [dp] density-independent pixels in pixels of [context]'s display, rounded. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = Math.round(dp * context.resources.displayMetrics.density)
}
