package util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager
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

    /** Puts [text] on the clipboard as plain text. */
    @JvmStatic
    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /** Closes the soft keyboard of [activity]'s focused window. */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}
