package flipboard.gui

import android.view.View

/** [View.bindView] in the form that names the view first. */
fun <V : View> bindView(view: View, id: Int): Lazy<V> = view.bindView(id)
