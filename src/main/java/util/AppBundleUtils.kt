package util

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import androidx.core.view.ViewCompat

object AppBundleUtils {
    /** True until the application starts: code run outside the app (unit tests) sees test mode. */
    @JvmStatic
    var isUnitTest = true

    @JvmStatic
    var displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics

    /** [dp] density-independent pixels in pixels of [context]'s display, rounded. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = Math.round(dp * context.resources.displayMetrics.density)

    @JvmStatic
    fun screenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = displayMetrics.heightPixels

    /** The nearest parent of [view] that is a [type], or null. */
    @JvmStatic
    fun <T> findAncestor(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null && !type.isInstance(parent)) parent = parent.parent
        return parent?.let { type.cast(it) }
    }

    @JvmStatic
    fun isAttached(view: View): Boolean = ViewCompat.isAttachedToWindow(view)

    @JvmStatic
    fun setLayerType(view: View, layerType: Int) {
        view.setLayerType(layerType, null)
    }

    /* The soft keyboard. */
    @JvmStatic
    fun hideSoftKeyboard(activity: android.app.Activity) {
        val focused = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
            .hideSoftInputFromWindow(focused.windowToken, 0)
    }

    @JvmStatic
    fun showSoftKeyboard(activity: android.app.Activity, view: View, flags: Int) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager).showSoftInput(view, flags)
    }
}
