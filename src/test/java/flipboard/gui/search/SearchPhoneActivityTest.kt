package flipboard.gui.search

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.res.R
import app.search.ui.SearchHelper
import app.search.ui.SearchPagerAdapter
import app.search.ui.StoryItem
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.StandInApp
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchPhoneActivityTest {
    @get:Rule val app = StandInApp()

    /**
     * Collects text depth-first in child order; a hidden view drops its whole subtree, visible
     * children included.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun search(activity: SearchPhoneActivity, query: String) {
        val field = activity.findViewById<EditText>(R.id.search_field)
        field.setText(query)
        // The search is triggered through the editor action, as the keyboard's search key would
        // trigger it.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun aSearchShowsTheServersResultsAndIsKeptAsARecentSearch() {
        val activity = Robolectric.buildActivity(SearchPhoneActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.search_pager)
        search(activity, "Science")
        settle { "Science" in texts(pager) }

        assertTrue(texts(pager).contains("Science"))
        // Recent searches are kept in the manager's shared preferences as a JSON array string.
        assertEquals("[\"Science\"]", FlipboardManager.instance.sharedPreferences.getString(SearchHelper.RECENT_SEARCHES_KEY, null))
        activity.findViewById<EditText>(R.id.search_field).setText("")
        // Clearing the query brings back the content view, where the earlier search has to be
        // listed.
        settle { "Science" in texts(activity.findViewById(R.id.search_content)) }
        assertTrue(texts(activity.findViewById(R.id.search_content)).contains("Science"))
    }

    @Test
    fun aSearchWithoutResultsShowsTheEmptyRow() {
        val activity = Robolectric.buildActivity(SearchPhoneActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.search_pager)
        search(activity, "zzzz")
        val noResults = activity.getString(R.string.search_no_results)
        settle { noResults in texts(pager) }

        assertTrue(texts(pager).contains(noResults))
    }

    @Test
    fun theStoryTabShowsTheMatchingStoriesAndItsEndLoadsTheNextPage() {
        val activity = Robolectric.buildActivity(SearchPhoneActivity::class.java).setup().also { app.screens += it }.get()
        val pager = activity.findViewById<ViewPager>(R.id.search_pager)
        search(activity, "week")
        pager.currentItem = 1
        // Tab 1 is the story tab; its adapter is read as nullable and looked up again on each
        // poll.
        val stories = { (pager.adapter as SearchPagerAdapter).getAdapterAt(1) }
        settle { stories()?.itemCount == 20 }
        // The list is picked among the pager's children by the identity of its adapter rather than
        // by child position.
        val list = (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }.first { it.adapter === stories() }
        assertTrue(texts(list).contains("A week of Bread"))
        assertEquals(listOf("A week of Bread", "A week of Soup", "A week of Noodles"),
            (pager.adapter as SearchPagerAdapter).getTabItems()[0].filterIsInstance<StoryItem>().map { it.postItem.title })

        list.scrollToPosition(19)
        // Scrolling to row 19, the last of the first 20, must load the next page and bring the
        // count to 24.
        settle { stories()?.itemCount == 24 }
        assertEquals(24, stories()?.itemCount)
        list.scrollToPosition(23)
        settle { "A week of Ceviche" in texts(list) }
        assertTrue(texts(list).contains("A week of Ceviche"))
    }
}
