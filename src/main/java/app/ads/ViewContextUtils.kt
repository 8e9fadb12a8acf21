/*
 * Gives the activity, context and resources behind a view, with several aliases for each. It also
 * cuts an Observable short when its view detaches or its activity is destroyed. The lookups go
 * straight to the view or to ContextCompat, and the stream helpers only add an end condition to
 * the given Observable.
 */
package app.ads

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import flipboard.activities.FlipboardActivity
import io.reactivex.Observable
import lifecycle.LifecycleEvent
import util.bindTo

/** The activity, context and resources behind a view, and streams that end with a view or an activity. */
object ViewContextUtils {

    /** The activity that [view] is shown in, unwrapping any context wrappers around it. */
    @JvmStatic
    fun getActivity(view: View): FlipboardActivity {
        // A view's context is often a wrapper, such as a theme wrapper, around the activity, so
        // the walk follows baseContext inward.
        var context: Context? = view.context
        // The loop ends at the first context that is not a ContextWrapper, which leaves no
        // activity to return.
        while (context is ContextWrapper) {
            if (context is FlipboardActivity) return context
            context = context.baseContext
        }
        // Reaching here means no FlipboardActivity was found, which throws instead of returning
        // null.
        throw IllegalStateException("$view is not shown in a FlipboardActivity")
    }

    /**
     * Same as getActivity, including the exception.
     */
    @JvmStatic
    fun findActivity(view: View): FlipboardActivity = getActivity(view)

    /**
     * Same as getActivity, including the exception.
     */
    @JvmStatic
    fun getFlipboardActivity(view: View): FlipboardActivity = getActivity(view)

    /**
     * Returns the view's own context, which may be a wrapper rather than the activity.
     */
    @JvmStatic
    fun contextOf(view: View): Context = view.context

    /**
     * Same as contextOf.
     */
    @JvmStatic
    fun getContext(view: View): Context = view.context

    /**
     * The resources of the view's context.
     */
    @JvmStatic
    fun resourcesOf(view: View): Resources = view.resources

    /**
     * ContextCompat resolves the colour against the context's theme.
     */
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /**
     * Null when ContextCompat finds no drawable for the id.
     */
    @JvmStatic
    fun getDrawable(context: Context, drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

    /** Ends [observable] when [view] is detached from its window. */
    @JvmStatic
    fun <T : Any> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.bindTo(view)

    /**
     * Same as bindToView.
     */
    @JvmStatic
    fun <T : Any> bindTo(observable: Observable<T>, view: View): Observable<T> = observable.bindTo(view)

    /** Ends [observable] when [activity] is destroyed; without an activity it is left as it is. */
    @JvmStatic
    fun <T : Any> bindTo(observable: Observable<T>, activity: FlipboardActivity?): Observable<T> =
        if (activity == null) observable else bindToLifecycle(observable, activity)

    /**
     * takeUntil completes the stream at the first DESTROY event, so its subscriber gets onComplete
     * rather than an error.
     */
    @JvmStatic
    fun <T : Any> bindToLifecycle(observable: Observable<T>, activity: FlipboardActivity): Observable<T> =
        observable.takeUntil(activity.lifecycle().filter { it == LifecycleEvent.DESTROY })
}
