/*
 * Wraps a PopupMenu so that each added item carries its own click lambda. Each lambda is stored in
 * a map keyed by the MenuItem that add returns. One listener, registered in init, looks up the
 * tapped item and runs its handler. Items are added through addItem or addTitledItem, and show
 * displays the menu.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View

import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

typealias MenuItemClickHandler = () -> Unit

class MenuPopup(context: Context, anchor: View) {

    private val popupMenu = PopupMenu(context, anchor)
    /**
     * Keys are the MenuItem instances created by add, so lookups match by item identity as
     * returned from the menu.
     */
    private val clickHandlers = mutableMapOf<MenuItem, MenuItemClickHandler>()

    init {
        popupMenu.setOnMenuItemClickListener(::onMenuItemClick)
    }

    /**
     * Returns true only when a handler was found, which reports the click as consumed.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        val handler: MenuItemClickHandler? = clickHandlers[item]
        handler?.invoke()
        return handler != null
    }

    /**
     * The content description is copied from the title resolved from the resource, so
     * accessibility services read the visible text.
     */
    fun addItem(@StringRes titleId: Int, enabled: Boolean = true, clickHandler: MenuItemClickHandler) {
        val menuItem = popupMenu.menu.add(titleId).apply {
            isEnabled = enabled
            MenuItemCompat.setContentDescription(this, title)
        }

        clickHandlers[menuItem] = clickHandler
    }

    fun addTitledItem(title: String, clickHandler: MenuItemClickHandler) {
        val menuItem = popupMenu.menu.add(title).apply {
            MenuItemCompat.setContentDescription(this, this.title)
        }

        clickHandlers[menuItem] = clickHandler
    }

    /** [addItem], for the storyboard hero's menu. */
    fun addTitledItem(@StringRes titleId: Int, clickHandler: MenuItemClickHandler) = addItem(titleId, true, clickHandler)

    fun show() {
        popupMenu.show()
    }
}
