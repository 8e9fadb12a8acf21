/*
 * Extension functions that return Lazy delegates for use with "by". Each delegate looks up a view,
 * string, colour or dimension the first time it is read and caches the result. They use
 * LazyThreadSafetyMode.NONE, so they are meant to be read from a single thread. A view read before
 * its layout is inflated keeps whatever the first lookup found. ViewUtils exposes the same
 * delegates to callers that pass the owner as an argument.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import util.getAttrColor

// Delegates that look a view or a resource up on first read, so they can be declared as
// properties before the layout is inflated.

fun <V : View> View.bindView(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { findViewById<V>(id) }

/**
 * Looks the view up in the activity's content view.
 */
fun <V : View> Activity.bindView(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { findViewById<V>(id) }

/**
 * Looks the view up in the holder's itemView, not in the parent RecyclerView.
 */
fun <V : View> RecyclerView.ViewHolder.bindItemView(id: Int): Lazy<V> = itemView.bindView(id)

/** In a view holder, views are found in its item view (also inside a view's inner holder class). */
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): Lazy<V> = itemView.bindView(id)

/**
 * The list keeps the order of the ids. Each element is looked up once, on the first read of the
 * list.
 */
fun <V : View> View.bindViews(vararg ids: Int): Lazy<List<V>> = lazy(LazyThreadSafetyMode.NONE) { ids.map { findViewById<V>(it) } }

fun View.bindString(id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { context.getString(id) }

fun Activity.bindString(id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { getString(id) }

fun View.bindColor(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(context, id) }

fun Activity.bindColor(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(this, id) }

/**
 * getDimensionPixelSize rounds to whole pixels, unlike bindDimension below, which keeps the
 * fraction.
 */
fun View.bindDimen(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimensionPixelSize(id) }

fun RecyclerView.ViewHolder.bindDimen(id: Int): Lazy<Int> = itemView.bindDimen(id)

fun Activity.bindInteger(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getInteger(id) }

/** The same delegates, called with their owner as the first argument. */
object ViewUtils {
    fun <V : View> bindView(view: View, id: Int): Lazy<V> = view.bindView(id)

    /**
     * Goes through bindItemView, which gives the same result as the holder's bindView.
     */
    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): Lazy<V> = holder.bindItemView(id)

    fun <V : View> bindView(activity: Activity, id: Int): Lazy<V> = activity.bindView(id)

    fun bindString(view: View, id: Int): Lazy<String> = view.bindString(id)

    /**
     * Resolved through the item view's context.
     */
    fun bindString(holder: RecyclerView.ViewHolder, id: Int): Lazy<String> = holder.itemView.bindString(id)

    fun bindColor(view: View, id: Int): Lazy<Int> = view.bindColor(id)

    fun bindColor(activity: Activity, id: Int): Lazy<Int> = activity.bindColor(id)

    /** The colour the view's theme gives [attr]. */
    fun bindColorAttr(view: View, attr: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { view.context.getAttrColor(attr) }

    fun bindDimen(view: View, id: Int): Lazy<Int> = view.bindDimen(id)

    /** A dimension in pixels, unrounded. */
    fun bindDimension(view: View, id: Int): Lazy<Float> = lazy(LazyThreadSafetyMode.NONE) { view.resources.getDimension(id) }

    fun bindDimen(holder: RecyclerView.ViewHolder, id: Int): Lazy<Int> = holder.itemView.bindDimen(id)
}
