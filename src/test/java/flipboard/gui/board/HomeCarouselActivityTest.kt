package flipboard.gui.board

import flipboard.activities.find
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.HomeCarouselAdapter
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

    @Test
    fun aBoardAddedFromATopicOnTheCreatorsPageBecomesAPageWithItsSourcesStories() {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        val pager = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        settle { "Science" in titles(pager) }
        pager.setCurrentItem((pager.adapter as HomeCarouselAdapter).lastIndex, false)
        settle { find(pager, "Travel") != null }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.board_creator_input).visibility)

        find(pager, "Travel")!!.performClick()
        settle { "Travel" in titles(pager) }
        assertEquals(listOf("Cover Stories", "Science", "Travel"), titles(pager))

        pager.setCurrentItem(2, false) // the board shows its source's stories
        settle { find(pager, "Night trains across the continent") != null }
    }
}
