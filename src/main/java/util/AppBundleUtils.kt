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

    /** Whether the app [packageName] is installed on the device. */
    @JvmStatic
    fun isClassAvailable(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            false
        }
}
