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

    /** A short side-to-side shake of [view], to show that its input was refused. */
    @JvmStatic
    fun createShakeAnimator(view: View): android.animation.Animator {
        val distance = dpToPx(view.context, 8f).toFloat()
        return android.animation.ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance, -distance, distance, -distance, 0f).setDuration(300)
    }

    /** Hides the soft keyboard of [activity]'s focused view, if it shows. */
    @JvmStatic
    fun hideKeyboard(activity: android.app.Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The web URLs in [text], in order, from the [startIndex]th found on. */
    @JvmStatic
    fun getUrlsFromText(text: String, startIndex: Int): List<String> {
        val matcher = android.util.Patterns.WEB_URL.matcher(text)
        val urls = ArrayList<String>()
        while (matcher.find()) urls.add(matcher.group())
        return urls.drop(startIndex)
    }

    /** Whether some activity on the device answers [intent]. */
    @JvmStatic
    fun canHandleIntent(context: Context, intent: android.content.Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
}
