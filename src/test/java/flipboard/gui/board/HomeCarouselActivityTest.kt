/*
 * Robolectric tests of HomeCarouselActivity against the rule's server: the carousel shows the
 * server's favourite boards, leaving the cover stories reports how many items were seen, a topic
 * picked on the creator page becomes a board, and dragging a row in the edit-home sheet reorders
 * the boards on the server and in the pager. Loading is asynchronous, so each step waits with
 * settle until the views or the server reach the expected state. The titles helper reads the
 * pager's adapter rather than the views, so pages that are off screen are still counted.
 */
package flipboard.gui.board

import flipboard.activities.find
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.ads2.HomeCarouselAdapter
import app.ads2.SectionItemView
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.StandInApp
import flipboard.gui.HomeCarouselViewPager
import flipboard.app.CoreInitializer
import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest {
    @get:Rule val app = StandInApp()

    /**
     * Positions 0 until lastIndex leave out the last page, where the tests find the board creator;
     * !! fails the test if any of those positions has no section.
     */
    private fun titles(pager: HomeCarouselViewPager): List<String> {
        val adapter = pager.adapter as HomeCarouselAdapter
        return (0 until adapter.lastIndex).map { adapter.getSectionAt(it)!!.title.toString() }
    }

    @Test
    fun aBoardDraggedInTheEditHomeSheetMovesOnTheServerAndInTheCarousel() {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        val pager = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        settle { "Science" in titles(pager) }
        pager.setCurrentItem((pager.adapter as HomeCarouselAdapter).lastIndex, false)
        // The pager moved to the creator page without animation, and this waits for its topic to
        // be shown.
        settle { find(pager, "Food") != null } // a topic no other test makes a board of: the creator leaves out the boards made
        find(pager, "Food")!!.performClick()
        settle { "Food" in titles(pager) }

        activity.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
        // A lambda, so each call reads the rows the list holds at that moment.
        val rows = { (0 until list.childCount).map { (list.getChildAt(it) as SectionItemView).titleTextView.text.toString() } }
        settle { rows() == listOf("Cover Stories", "Science", "Food") }
        val food = list.getChildAt(2) as SectionItemView
        // The handle's left is relative to its row, which is fine for x because the rows span the
        // list's width.
        val x = food.reorderHandleView.run { left + width / 2f }
        // The handle's top is relative to the row, so the row's top is added to place y in the
        // list's coordinates.
        val y = food.top + food.reorderHandleView.run { top + height / 2f }
        // Each event uses a down time of 0 and meta state 0, with the current uptime as its event
        // time.
        fun touch(action: Int, atY: Float) = list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, atY, 0))
        touch(MotionEvent.ACTION_DOWN, y) // on Food's handle
        touch(MotionEvent.ACTION_MOVE, y - 1)
        // Moving up by one row height plus 1 px puts the pointer over the row above, Science.
        touch(MotionEvent.ACTION_MOVE, y - food.height - 1) // over Science
        settle { rows() == listOf("Cover Stories", "Food", "Science") }
        touch(MotionEvent.ACTION_UP, y - food.height - 1)
        // Read fresh from the server on each call, so the check below sees the order after the
        // drop is saved.
        val favorites = { URL("${app.server.baseUrl}v1/userstate/getCarouselFavorites/1001").readText() }
        // indexOf gives -1 when a topic is missing, so this range only holds when food is present
        // and comes before science.
        settle { favorites().indexOf("flipboard/topic/food") in 0 until favorites().indexOf("flipboard/topic/science") }

        settle { titles(pager) == listOf("Cover Stories", "Food", "Science") }
    }

    @Test
    fun theCarouselShowsTheFavouriteBoardsOfTheServer() {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        val pager = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)

        settle { "Science" in titles(pager) }

        assertEquals(listOf("Cover Stories", "Science"), titles(pager))
        settle { find(pager, "Rivers return to the old town") != null } // the first of the five cover stories
        pager.setCurrentItem(1, false) // leaving the cover stories: those on screen count as seen, not those below it
        // The server appends events on its own thread, hence the lock; this looks for the cover
        // stories' event that carries an item count.
        val exit = { synchronized(app.server.usageEvents) { app.server.usageEvents.map { it["event_data"]?.asJsonObject }
            .firstOrNull { it?.get("section_id")?.asString == "auth/flipboard/coverstories" && it.has("number_items") } } }
        settle { exit() != null }
        // At least one story counted but fewer than all five, since only those that were on screen
        // count as seen.
        assertTrue(exit()!!["number_items"].asInt in 1 until 5)
    }

    @Test
    fun aBoardAddedFromATopicOnTheCreatorsPageBecomesAPageWithItsSourcesStories() {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        val pager = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        val adapter = pager.adapter as HomeCarouselAdapter
        // Waits until the first board exists, so the reference captured below is not null.
        settle { "Science" in titles(pager) && adapter.getBoardAt(0) != null }
        val coverStories = adapter.getBoardAt(0)
        pager.setCurrentItem(adapter.lastIndex, false)
        settle { find(pager, "Travel") != null }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.board_creator_input).visibility)

        find(pager, "Travel")!!.performClick()
        settle { "Travel" in titles(pager) }
        assertEquals(listOf("Cover Stories", "Science", "Travel"), titles(pager))

        pager.setCurrentItem(2, false) // the board shows its source's stories
        settle { find(pager, "Night trains across the continent") != null }

        pager.setCurrentItem(0, false) // the cover stories keep their board through the change of the favourites
        // Waits for the cover stories' board to be attached again; assertSame then shows that the
        // adapter kept the same instance instead of building a new one.
        settle { adapter.getBoardAt(0)?.snackbarAnchor?.isAttachedToWindow == true }
        assertSame(coverStories, adapter.getBoardAt(0))
    }
}
