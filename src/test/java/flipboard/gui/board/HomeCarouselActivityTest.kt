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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest {
    @get:Rule val app = StandInApp()

    private fun titles(pager: HomeCarouselViewPager): List<String> {
        val adapter = pager.adapter as HomeCarouselAdapter
        return (0 until adapter.lastIndex).map { adapter.getSectionAt(it)!!.title.toString() }
    }

    @Test
    fun theCarouselShowsTheFavouriteBoardsOfTheServer() {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        val pager = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)

        settle { "Science" in titles(pager) }

        assertEquals(listOf("Cover Stories", "Science"), titles(pager))
    }

    /** Home, with a board made from the board creator's Travel topic. */
    private fun homeWithTravel(): Pair<HomeCarouselActivity, HomeCarouselViewPager> {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        val pager = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        settle { "Science" in titles(pager) }
        pager.setCurrentItem((pager.adapter as HomeCarouselAdapter).lastIndex, false)
        settle { find(pager, "Travel") != null }

        find(pager, "Travel")!!.performClick()
        settle { "Travel" in titles(pager) }
        return activity to pager
    }

    @Test
    fun aBoardAddedFromATopicBecomesAPage() {
        val (_, pager) = homeWithTravel()

        assertEquals(listOf("Cover Stories", "Science", "Travel"), titles(pager))
    }

    @Test
    fun aBoardDraggedInTheEditHomeSheetMovesOnTheServerAndInTheCarousel() {
        val (activity, pager) = homeWithTravel()
        activity.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
        val rows = { (0 until list.childCount).map { (list.getChildAt(it) as SectionItemView).titleTextView.text.toString() } }
        settle { rows() == listOf("Cover Stories", "Science", "Travel") }
        val travel = list.getChildAt(2) as SectionItemView
        val x = travel.reorderHandleView.run { left + width / 2f }
        val y = travel.top + travel.reorderHandleView.run { top + height / 2f }
        fun touch(action: Int, atY: Float) = list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, atY, 0))
        touch(MotionEvent.ACTION_DOWN, y) // on Travel's handle
        touch(MotionEvent.ACTION_MOVE, y - 1)
        touch(MotionEvent.ACTION_MOVE, y - travel.height - 1) // over Science
        settle { rows() == listOf("Cover Stories", "Travel", "Science") }
        touch(MotionEvent.ACTION_UP, y - travel.height - 1)
        val favorites = { URL("${app.server.baseUrl}v1/userstate/getCarouselFavorites/1001").readText() }
        settle { favorites().indexOf("flipboard/topic/travel") in 0 until favorites().indexOf("flipboard/topic/science") }

        settle { titles(pager) == listOf("Cover Stories", "Travel", "Science") }
    }
}
