/*
 * Declares what a section item view offers beyond binding: its view, dismissal, a duration, click
 * listeners per part, a top offset, swipe and full-bleed support. Every member except view and
 * ItemBinder's two has a default, and each chain of defaults ends in false or a no-op, so a view
 * that overrides nothing is never dismissable, ignores listeners and refuses any offset.
 */
package flipboard.gui.section.item

import android.view.View

/**
 * A view of one item in a section's list: bound to the item ([ItemBinder]), told its place, clicks
 * and top margin. The item views name some of these members otherwise; each other name leads to the
 * next, so a call by the first name reaches the view whichever of them it implements.
 */
interface ChildItemView : ItemBinder {
    /**
     * Overriding a name affects only the names before it in its chain: a view overriding
     * canDismiss changes isDismissable and isSelectable, while isDismissible stays false.
     */
    val isSelectable: Boolean get() = isDismissable
    val isDismissable: Boolean get() = canDismiss()
    fun canDismiss(): Boolean = isDismissible()
    fun isDismissible(): Boolean = false

    val view: View

    fun setDuration(duration: Long) {}

    /** Sets what a tap on the view's part [position] does (0: its flip button). */
    fun setClickListener(position: Int, clickListener: View.OnClickListener) = setActionClickListener(position, clickListener)
    fun setActionClickListener(actionIndex: Int, onClickListener: View.OnClickListener) = setItemClickListener(actionIndex, onClickListener)
    fun setItemClickListener(position: Int, onClickListener: View.OnClickListener) = setChildClickListener(position, onClickListener)
    fun setChildClickListener(id: Int, l: View.OnClickListener) = setHeaderClickListener(id, l)
    fun setHeaderClickListener(index: Int, onClickListener: View.OnClickListener) {}

    /** Moves the content down by [offset]; whether the view took it. */
    fun setTopMargin(offset: Int): Boolean = applyTopOffset(offset)
    fun applyTopOffset(offset: Int): Boolean = canScrollBy(offset)
    fun canScrollBy(offset: Int): Boolean = canScrollOffset(offset)
    fun canScrollOffset(offset: Int): Boolean = false

    fun canSwipe(direction: Int): Boolean = false

    fun supportsFullBleed(): Boolean = false
}
