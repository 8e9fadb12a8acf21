package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** [view] and all the views under it, in drawing order. */
fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The texts shown under [view]. */
fun texts(view: View): List<String> = views(view).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

/** The first view under [view] showing [text], or the nearest of its parents that takes clicks. */
fun find(view: View, text: String): View? = views(view).firstOrNull { it is TextView && it.text.toString() == text }
    ?.let { found -> generateSequence(found) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: found }
