/*
 * Gives spinner listeners an empty nothing-selected call, so subclasses write only onItemSelected.
 */
package flipboard.gui

import android.widget.AdapterView

/**
 * A spinner's selection listener for callers that only act on a selected item.
 */
abstract class StoryItemHolder : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
