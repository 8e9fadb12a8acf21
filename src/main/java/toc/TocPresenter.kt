/*
 * Builds the table-of-contents view once at construction and fills it on start. Start reads the
 * signed-in user's sections, drops non-premium ones when the state's filter is PREMIUM, sorts them
 * by title when asked, and lists their titles. A row's position indexes that same filtered and
 * sorted list, so a tap opens and reports the section shown in that row.
 */
package toc

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityNavigator
import util.ObservableUtils

/**
 * The table of contents: the user's sections in a list, in the [State]'s order and filter; picking
 * one opens it and tells [onSectionSelected]. [sectionCellPadding] separates the rows. Reordering and
 * the following header are left out where [allowReordering] and [showFollowingHeader] are false.
 */
class TocPresenter(
    private val activity: FlipboardActivity,
    private val state: State,
    private val showTitle: Boolean,
    private val onSectionSelected: (Section) -> Unit,
    sectionCellPadding: Drawable?,
    showFollowingHeader: Boolean,
    allowReordering: Boolean,
    isFullScreen: Boolean,
    private val isPremium: (Section) -> Boolean
) {
    /** What the table of contents shows, kept across configuration changes by the screen's view model. */
    interface State {
        var expanded: Boolean
        var title: CharSequence
        var sortOrder: SortOrder
        var filter: Filter
    }

    enum class SortOrder { USER_DEFINED, TITLE }

    enum class Filter { ALL, PREMIUM }

    /**
     * Inflated with no parent, so the caller must add this view to a layout itself.
     */
    val view: View = LayoutInflater.from(activity).inflate(R.layout.toc_view, null)
    private val titleView = view.findViewById<TextView>(R.id.toc_title)
    private val listView = view.findViewById<ListView>(R.id.toc_list).apply {
        divider = sectionCellPadding
    }

    fun start(savedInstanceState: Bundle?, navFrom: String) {
        // When showTitle is false, null is passed instead of the state's title.
        ObservableUtils.setTextOrGone(titleView, state.title.takeIf { showTitle })
        // With USER_DEFINED the user's own order is kept; sortedBy is stable, so sections with
        // equal titles also keep that order.
        val sections = FlipboardManager.instance.user.sections
            .filter { state.filter == Filter.ALL || isPremium(it) }
            .let { if (state.sortOrder == SortOrder.TITLE) it.sortedBy { section -> section.title } else it }
        // A section with a null title shows as an empty row instead of failing.
        listView.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, sections.map { it.title.orEmpty() })
        listView.setOnItemClickListener { _, _, position, _ ->
            ActivityNavigator.openSection(activity, sections[position], navFrom)
            onSectionSelected(sections[position])
        }
    }
}
