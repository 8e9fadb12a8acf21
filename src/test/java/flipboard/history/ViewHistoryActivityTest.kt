package flipboard.history

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.history.ViewHistoryHelper
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.StandInApp
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ViewHistoryActivityTest {
    @get:Rule val app = StandInApp()

    private fun titles(list: RecyclerView): List<String> = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.view_history_item_title).text.toString()
    }

    private fun historySize() = runBlocking { ViewHistoryDatabase.instance.getViewHistoryDao().queryRecent(1, true, 100).orEmpty().size }

    @Test
    fun itemsReadAreListedSearchedAndCleared() {
        val section = FlipboardManager.instance.user.findSection("auth/flipboard/coverstories", null, "Cover Stories", null, null, false)
        FeedUpdater.refreshSection(section, false, false)
        settle { section.items.size >= 2 }
        section.items.take(2).forEach { ViewHistoryHelper.createAndInsertViewHistoryItem(it) }
        settle { historySize() == 2 }

        val activity = Robolectric.buildActivity(ViewHistoryActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ViewHistoryActivity::class.java).putExtra("flipboard_nav_from", "profile")).setup().get()
        val list = activity.findViewById<ActivePageRecyclerViewWrapper>(R.id.empty_list_state_recycler_view).recyclerView
        settle { titles(list).size == 2 }
        assertEquals(section.items.take(2).map { it.title }.toSet(), titles(list).toSet())

        activity.findViewById<View>(R.id.view_history_action_bar_search_button).performClick()
        activity.findViewById<TextView>(R.id.view_history_action_bar_search_edit_text).text = "night market"
        settle { titles(list).size == 1 }
        assertEquals(listOf("A night market opens by the harbour"), titles(list))

        activity.onBackPressed()
        settle { titles(list).size == 2 }
        activity.findViewById<View>(R.id.view_history_action_bar_clear_button).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { historySize() == 0 }
        assertEquals(0, historySize())
        assertTrue(activity.findViewById<View>(R.id.empty_list_state_empty_state_view).isShown)
    }
}
