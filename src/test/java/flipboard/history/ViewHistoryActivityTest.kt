/*
 * Checks the view history from both ends: items opened in a feed are recorded in the
 * ViewHistoryDatabase, then listed, filtered by search and cleared in ViewHistoryActivity. The
 * database is emptied first, because it outlives a single test. historySize reads the row count
 * straight from the dao, while titles reads only the rows the list has bound. The order of steps
 * matters: searching narrows the list, back restores it, and a cancelled clear comes before a
 * confirmed one.
 */
package flipboard.history

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import flipboard.activities.DetailActivityTest.Companion.find
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.SectionActivity
import flipboard.activities.StandInApp
import flipboard.gui.ActivePageRecyclerViewWrapper
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The database singleton is not reset by the rule, so this test empties it itself.
 */
@RunWith(RobolectricTestRunner::class)
class ViewHistoryActivityTest {
    @get:Rule val app = StandInApp()

    /**
     * Only child views that are laid out count, so this is what is on screen, not the whole
     * adapter.
     */
    private fun titles(list: RecyclerView): List<String> = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.view_history_item_title).text.toString()
    }

    /**
     * The dao call suspends, so it runs in runBlocking. A null result counts as zero rows.
     */
    private fun historySize() = runBlocking { ViewHistoryDatabase.instance.getViewHistoryDao().queryRecent(1, true, 100).orEmpty().size }

    @Test
    fun itemsOpenedFromAFeedAreListedSearchedAndCleared() {
        // The clear runs on its own thread and the test joins it, because Room refuses to clear
        // its tables on the main thread.
        thread { ViewHistoryDatabase.instance.clearAllTables() }.join() // nothing from an earlier test
        val feed = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            "auth/flipboard/coverstories", "test", null, null, false, null)).setup().also { app.screens += it }.get()
        val opened = listOf("Rivers return to the old town", "A night market opens by the harbour")
        // Each title is waited for and then tapped in turn, so both items are recorded as opened.
        opened.forEach { title ->
            settle { find(feed.window.decorView, title) != null }
            find(feed.window.decorView, title)!!.performClick()
        }
        // Records are written off the main thread, so the test waits for the count before opening
        // the history screen.
        settle { historySize() == 2 }

        val activity = Robolectric.buildActivity(ViewHistoryActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ViewHistoryActivity::class.java).putExtra("flipboard_nav_from", "profile")).setup().also { app.screens += it }.get()
        val list = activity.findViewById<ActivePageRecyclerViewWrapper>(R.id.empty_list_state_recycler_view).recyclerView
        settle { titles(list).size == 2 }
        // Compared as sets, because the test does not depend on the order the history lists its
        // items in.
        assertEquals(opened.toSet(), titles(list).toSet())

        // The search button opens the search field that the next lines type into.
        activity.findViewById<View>(R.id.view_history_action_bar_search_button).performClick()
        activity.findViewById<TextView>(R.id.view_history_action_bar_search_edit_text).text = "night market"
        // Setting the text filters the list as it changes, leaving only the matching title.
        settle { titles(list).size == 1 }
        assertEquals(listOf("A night market opens by the harbour"), titles(list))
        activity.findViewById<TextView>(R.id.view_history_action_bar_search_edit_text).text = "volcano"
        // When no title matches, the empty-state view is shown instead of rows.
        settle { activity.findViewById<View>(R.id.empty_list_state_empty_state_view).isShown }
        assertTrue(activity.findViewById<View>(R.id.empty_list_state_empty_state_view).isShown)

        // Back first closes the search, which brings the full list back rather than leaving the
        // screen.
        activity.onBackPressed()
        settle { titles(list).size == 2 }
        activity.findViewById<View>(R.id.view_history_action_bar_clear_button).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button cancels the clear, so both records are still there.
        assertEquals(2, historySize())
        activity.findViewById<View>(R.id.view_history_action_bar_clear_button).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming clears the records off the main thread, so the test waits for the count to
        // reach zero.
        settle { historySize() == 0 }
        assertEquals(0, historySize())
        assertTrue(activity.findViewById<View>(R.id.empty_list_state_empty_state_view).isShown)
    }
}
