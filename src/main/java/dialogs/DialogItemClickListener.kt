/*
 * A base callback class whose no-op defaults let each dialog user override only the events it
 * needs. The dialog fragments pass themselves as the argument.
 */
package dialogs

import androidx.fragment.app.DialogFragment

/** What a dialog of the app reports back; each callback does nothing unless overridden. */
abstract class DialogItemClickListener {
    open fun onPositiveClick(dialog: DialogFragment) {}

    open fun onNegativeClick(dialog: DialogFragment) {}

    open fun onNeutralClick(dialog: DialogFragment) {}

    /**
     * [which] is the index of the tapped list item.
     */
    open fun onItemClick(dialog: DialogFragment, which: Int) {}

    open fun onCancel(dialog: DialogFragment) {}

    open fun onDismiss(dialog: DialogFragment) {}
}
