/*
 * Each call flips the selected state of one action-list row. It then recolors the row's title,
 * shows or hides its selected icon, and adds or removes this row's item in the shared actionItems
 * set, so the set matches what the user sees.
 */
package flipboard.gui.section

import android.view.View
import app.ads.ActionListItemHolder
import app.res.BackgroundResources
import app.res.ColorRes
import flipboard.activities.FlipboardActivity
import util.getAttrColor
import util.getColorCompat

class ActionItemToggle(
    private val activity: FlipboardActivity,
    private val actionItems: MutableSet<ItemDetailNavigator.ActionItemHolder>,
    private val actionItem: ItemDetailNavigator.ActionItemHolder
) : (ActionListItemHolder) -> Unit {

    override fun invoke(p1: ActionListItemHolder) = toggleActionItem(p1)

    fun toggleActionItem(actionItemViewHolder: ActionListItemHolder) {
        // The row view's isSelected flag is the only record of the toggle, and every step below
        // reads it back after the flip.
        actionItemViewHolder.itemView.isSelected = !actionItemViewHolder.itemView.isSelected
        val isSelected = actionItemViewHolder.itemView.isSelected
        actionItemViewHolder.titleView.setTextColor(if (isSelected) getColorCompat(activity, BackgroundResources.selectedColor) else getAttrColor(activity, ColorRes.primaryTextColor))
        actionItemViewHolder.selectedIconView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        // Set add and remove ignore an item that is already present or absent, so the set holds
        // this item at most once.
        if (isSelected) {
            actionItems.add(actionItem)
        } else {
            actionItems.remove(actionItem)
        }
    }
}
