/*
 * Static helpers for views, contexts, the screen, the keyboard, the clipboard and installed
 * packages. Each stands alone, apart from a few that reuse dpToPx, unwrapContext or screenHeight.
 * Screen sizes come from displayMetrics, which starts as the system resources' metrics and can be
 * replaced by callers. The status bar height is read from the platform's status_bar_height
 * dimension.
 */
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
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Rect
import android.view.MotionEvent

object AppBundleUtils {
    /** True until the application starts: code run outside the app (unit tests) sees test mode. */
    @JvmStatic
    var isUnitTest = true

    /**
     * Settable so callers can put in other metrics; screenWidth, screenHeight and contentHeight
     * read it at call time.
     */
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
        // Walks up through view.parent, which is a ViewParent and not necessarily a View, stopping
        // at the first match or when a parent is null.
        while (parent != null && !type.isInstance(parent)) parent = parent.parent
        // cast converts the match to T; the result is null when no parent matched.
        return parent?.let { type.cast(it) }
    }

    @JvmStatic
    fun isAttached(view: View): Boolean = ViewCompat.isAttachedToWindow(view)

    @JvmStatic
    fun setLayerType(view: View, layerType: Int) {
        // No Paint is passed, so the layer uses default paint settings.
        view.setLayerType(layerType, null)
    }

    /** The activity behind [context], unwrapping context wrappers; a context of no activity is returned as it is. */
    @JvmStatic
    fun unwrapContext(context: Context): Context {
        var unwrapped = context
        // Stops at the first Activity, at a context that is not a wrapper, or at a wrapper with no
        // base context, so the loop cannot run past the end of the chain.
        while (unwrapped !is Activity && unwrapped is ContextWrapper && unwrapped.baseContext != null) {
            unwrapped = unwrapped.baseContext
        }
        return unwrapped
    }

    /** Writes into [location] where [view] lies in [ancestor]'s coordinates. */
    @JvmStatic
    fun getLocationInAncestor(view: View, ancestor: View, location: IntArray) {
        val ancestorLocation = IntArray(2)
        // Both points are in window coordinates, so their difference is the offset inside
        // ancestor; for example, a view at (120, 300) and an ancestor at (20, 100) give (100,
        // 200).
        view.getLocationInWindow(location)
        ancestor.getLocationInWindow(ancestorLocation)
        location[0] -= ancestorLocation[0]
        location[1] -= ancestorLocation[1]
    }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        // Looked up by name; an id of 0 means the platform has no such dimension, and the height
        // is then taken as 0.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id != 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Event coordinates are truncated to ints, and Rect.contains excludes the right and bottom
     * edges.
     */
    @JvmStatic
    fun isInsideRect(event: MotionEvent, rect: Rect): Boolean = rect.contains(event.x.toInt(), event.y.toInt())

    /** Whether [event], in the coordinates of [view]'s parent, falls on [view]. */
    @JvmStatic
    fun isInsideView(event: MotionEvent, view: View): Boolean =
        event.x >= view.left && event.x < view.right && event.y >= view.top && event.y < view.bottom

    /** Whether some activity on the device can take [intent]. */
    @JvmStatic
    fun isIntentResolvable(context: Context, intent: Intent): Boolean = intent.resolveActivity(context.packageManager) != null

    /** A short side-to-side shake of [view], to show that its input was refused. */
    @JvmStatic
    fun createShakeAnimator(view: View): android.animation.Animator {
        // Moves 8 dp each way: the view goes right, left, right, left and back to 0 over 300 ms.
        val distance = dpToPx(view.context, 8f).toFloat()
        return android.animation.ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance, -distance, distance, -distance, 0f).setDuration(300)
    }

    /** Hides the soft keyboard of [activity]'s focused view, if it shows. */
    @JvmStatic
    fun hideKeyboard(activity: android.app.Activity) {
        // Falls back to the decor view when nothing has focus, so there is still a window token to
        // pass.
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The web URLs in [text], in order, from the [startIndex]th found on. */
    @JvmStatic
    fun getUrlsFromText(text: String, startIndex: Int): List<String> {
        val matcher = android.util.Patterns.WEB_URL.matcher(text)
        val urls = ArrayList<String>()
        // Collects every match first, then drops the first startIndex; a startIndex past the
        // number of matches gives an empty list.
        while (matcher.find()) urls.add(matcher.group())
        return urls.drop(startIndex)
    }

    /** Puts [text] on the clipboard as plain text. */
    @JvmStatic
    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The text is also used as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /** Whether the app was installed from an app bundle, as split APKs. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = !context.applicationInfo.splitSourceDirs.isNullOrEmpty()
    /** Whether the app [packageName] is installed on the device. */
    @JvmStatic
    fun isClassAvailable(context: Context, packageName: String): Boolean =
        try {
            // Throws NameNotFoundException when the package is not installed, and that becomes
            // false.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            false
        }
    /* The soft keyboard. */
    @JvmStatic
    fun hideSoftKeyboard(activity: android.app.Activity) {
        // Unlike hideKeyboard, this returns without doing anything when no view has focus.
        val focused = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
            .hideSoftInputFromWindow(focused.windowToken, 0)
    }

    /** The soft keyboard for [view], from any context (the history search bar's). */
    @JvmStatic
    fun showSoftKeyboard(activity: android.app.Activity, view: View, flags: Int) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager).showSoftInput(view, flags)
    }

    /** The screen's height below the status bar: what a sheet of full height takes. */
    @JvmStatic
    fun contentHeight(): Int {
        val id = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
        // The if-expression is subtracted as a whole; for example, a 2400 px screen with a 63 px
        // bar gives 2337, and with no dimension id the full height is returned.
        return screenHeight() - if (id != 0) Resources.getSystem().getDimensionPixelSize(id) else 0
    }

    /** Where a peeked bottom sheet stops: two thirds of the content height, as the section menu's. */
    @JvmStatic
    fun peekSheetTranslation(): Float = contentHeight() * 2f / 3f

    /** The activity a view's context stands for, through its wrappers; null outside one. */
    @JvmStatic
    fun findActivityContext(context: Context): android.app.Activity? = unwrapContext(context) as? android.app.Activity

    /** The soft keyboard for [view], from any context (the history search bar's). */
    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager).showSoftInput(view, flags)
    }

    /** Hands [uri] to the app that opens it (market, phone, messages). */
    @JvmStatic
    fun openUri(context: Context, uri: android.net.Uri) {
        // Throws ActivityNotFoundException when no app handles the URI; callers can check with
        // isIntentResolvable first.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /** Smooth, sub-pixel text for [paint], as the app's own drawn text has. */
    @JvmStatic
    fun configurePaint(context: Context, paint: android.graphics.Paint) {
        // The context is not used; only the paint's flags change.
        paint.isAntiAlias = true
        paint.isSubpixelText = true
    }
}
