/*
 * Static helpers that Java callers use for RxJava 2 and 3 threading, theme colours, preferences,
 * and text shown in views. Most forward to the Kotlin extensions in this package, so threading
 * follows one rule: io for subscription work, main for delivery. Colour lookups end in
 * ColorUtils.getColor whenever an attribute refers to a resource. The text setters change
 * visibility along with the text, so an empty value also frees the view's space.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.rxjava3.core.Observable as Observable3
import io.reactivex.rxjava3.schedulers.Schedulers as Schedulers3

object ObservableUtils {

    /**
     * The RxJava 3 overload uses the RxJava 3 io scheduler, because the two libraries' schedulers
     * are separate types.
     */
    @JvmStatic
    fun <T : Any> subscribeOnIo(observable: Observable3<T>): Observable3<T> = observable.subscribeOn(Schedulers3.io())

    /**
     * The RxJava 2 overload forwards to the subscribeOnIo extension.
     */
    @JvmStatic
    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

    /**
     * Only delivery moves to the main thread; subscription stays on whatever thread the caller
     * used.
     */
    @JvmStatic
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()

    /* The forms the flip view's pages call: results on the main thread, work in the background, and both. */
    @JvmStatic
    fun <T : Any> onMainThread(observable: Observable<T>): Observable<T> = observable.observeOnMain()

    /**
     * The upstream work starts on the io pool, and results arrive on that pool unless a later
     * observeOn moves them.
     */
    @JvmStatic
    fun <T : Any> inBackground(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

    /**
     * subscribeOn decides where the source runs wherever it sits, and observeOn moves everything
     * after it, so work happens on io and values reach the subscriber on main.
     */
    @JvmStatic
    fun <T : Any> ioThenMain(observable: Observable<T>): Observable<T> = observable.subscribeOnIo().observeOnMain()

    /**
     * Forwards to the Context extension, which uses ContextCompat.
     */
    @JvmStatic
    fun getColorCompat(context: Context, colorId: Int): Int = context.getColorCompat(colorId)

    /**
     * Returns null when the key has no stored set.
     */
    @JvmStatic
    fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSet(key, null)

    /** The colour the theme of [context] gives the attribute [attr]. */
    @JvmStatic
    fun resolveColor(context: Context, attr: Int): Int {
        // A fresh TypedValue receives the theme's resolution of attr.
        val value = TypedValue()
        // Passing true follows attribute references to their final value. The Boolean result is
        // not checked.
        context.theme.resolveAttribute(attr, value, true)
        // An attribute that points to a colour resource is read through that resource; a literal
        // colour in the theme is in data.
        return if (value.resourceId != 0) ColorUtils.getColor(context, value.resourceId) else value.data
    }

    /** The text of [resId], or null for 0. */
    @JvmStatic
    fun getText(context: Context, resId: Int): CharSequence? = if (resId == 0) null else context.getText(resId)

    /** Shows [text] in [view], or hides the view when the text is null or empty. */
    @JvmStatic
    fun setTextOrGone(view: TextView, text: CharSequence?) {
        // The text is set even when the view is then hidden, so stale text never shows if the view
        // is made visible later.
        view.text = text
        // GONE rather than INVISIBLE, so an empty field takes no room in the layout.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Shows [text] in [view], the view staying as it is. */
    @JvmStatic
    fun setText(view: TextView, text: CharSequence?) {
        // Visibility is left alone, unlike setTextOrGone.
        view.text = text
    }

    /** [setTextOrGone], under the name the item views give it. */
    @JvmStatic
    fun setTextOrHide(view: TextView, text: CharSequence?) = setTextOrGone(view, text)

    /** Whether an image item asks for text laid over it ([flipboard.model.FeedItem.overlayCustomizations]). */
    @JvmStatic
    fun hasOverlay(overlayCustomizations: Map<String, String>?): Boolean = !overlayCustomizations.isNullOrEmpty()

    /** Whether [context] shows the night (dark) theme. */
    @JvmStatic
    fun isDarkMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    /** Delivers an RxJava 3 stream on the main thread. */
    @JvmStatic
    fun <T : Any> observeOnMain(observable: Observable3<T>): Observable3<T> =
        observable.observeOn(Schedulers3.from { command -> android.os.Handler(android.os.Looper.getMainLooper()).post(command) })
    /** Results on the main thread; as [util.applySchedulers], the bus is listened to at once. */
    @JvmStatic
    fun <T : Any> applySchedulers(observable: Observable<T>): Observable<T> = observable.applySchedulers()

    /** Results on the main thread. */
    @JvmStatic
    fun <T : Any> applyMainScheduler(observable: Observable<T>): Observable<T> = observable.observeOnMain()

    /** Ends [observable] after its first value, for calls that answer once; the value comes on the main thread, where its callers show it. */
    @JvmStatic
    fun <T : Any> toSingleResult(observable: Observable<T>): Observable<T> = observable.take(1).observeOnMain()

    /** The colour resource [colorRes]. */
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ColorUtils.getColor(context, colorRes)

    /** The value [fraction] of the way from [from] to [to]. */
    @JvmStatic
    fun lerp(fraction: Float, from: Float, to: Float): Float = from + (to - from) * fraction

    /** Whether [text] holds [search]; a missing text matches nothing. */
    @JvmStatic
    fun matchesSearch(text: String?, search: String, ignoreCase: Boolean): Boolean = text?.contains(search, ignoreCase) == true

    /** [text] as plain text: markup and entities (`&amp;`) decoded, outer blanks trimmed. */
    @JvmStatic
    fun cleanText(text: String): String = android.text.Html.fromHtml(text, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim()
}
