/*
 * Inflates the layout against parent without attaching it, so the parent's layout params apply and
 * the caller adds the view itself.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** The page left in place of an item the user reported: the [layoutRes] layout, with its message. */
class FlaggedItemViewHolder(context: Context, parent: ViewGroup, layoutRes: Int) {
    val view: View = LayoutInflater.from(context).inflate(layoutRes, parent, false)
}
