package flipboard.gui.section

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.HomeCarouselAdapter
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.SectionActivity
import flipboard.activities.ShareActivity
import flipboard.activities.StandInApp
import flipboard.activities.texts
import flipboard.activities.views
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.item.ChildItemView
import flipboard.gui.section.item.SectionItemCardView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.gui.section.item.StoryBoardView
import flipboard.gui.section.item.VideoItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A section's items in the views of their kinds, opened as the reader opens them: from a section link on a home page. */
@RunWith(RobolectricTestRunner::class)
class ItemViewsTest {
    @get:Rule val app = StandInApp()

    /** The Night Sky section, opened from its link at the end of the home carousel's Science page; its item views by item id. */
    private fun openNightSkyFromHome(): Pair<SectionActivity, Map<String?, ChildItemView>> {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).also(app.screens::add).setup().get()
        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        val carousel = pager.adapter as HomeCarouselAdapter
        settle { carousel.getItemIndex("flipboard/topic/science") >= 0 }
        val science = carousel.getItemIndex("flipboard/topic/science")
        val scienceList = { views(pager).filterIsInstance<RecyclerView>().firstOrNull { rv -> views(rv).any { it is TextView && it.text.toString() == "Bees that count to five" } } }
        settle { if (pager.currentItem != science) pager.setCurrentItem(science, false); scienceList() != null }
        val list = scienceList()!!
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle { views(list).any { it is SectionLinkItemView } }
        views(list).first { it is SectionLinkItemView }.performClick()

        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).also(app.screens::add).setup().get()
        val root = activity.window.decorView
        settle { views(root).filterIsInstance<ChildItemView>().map { it.getItem()?.id }.containsAll(listOf("ns-1", "ns-2", "ns-3", "ns-4", "ns-5")) }
        return activity to views(root).filterIsInstance<ChildItemView>().filter { it.view.parent !is SimilarItemsView }.associateBy { it.getItem()?.id }
    }

    @Test
    fun aSectionOpenedFromHomeShowsItsItemsInTheViewsOfTheirKinds() {
        val (_, shown) = openNightSkyFromHome()

        val video = shown["ns-1"] as VideoItemView
        assertTrue("01:35" in texts(video))
        // its picture, from the stand-in server (Picasso hands loaded pictures over 200 ms apart on the main looper's clock)
        val picture = video.findViewById<View>(R.id.item_video_media)
        settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); views(picture).any { it is ImageView && it.drawable != null } }
        assertTrue(shown["ns-2"] is SectionItemCardView)
        val link = shown["ns-3"] as SectionLinkItemView
        assertTrue(link.findViewById<ItemActionBar>(R.id.item_action_bar).isShown)
        val storyboard = shown["ns-4"] as StoryBoardView
        assertTrue("Opening the dome at dusk" in texts(storyboard))
        val similar = shown["ns-5"] as SimilarItemsView
        assertTrue(texts(similar).containsAll(listOf("How to spot Saturn's rings", "Binoculars for beginners")))
    }

    @Test
    fun aCardsFlipButtonOpensTheFlipWithTheItemsLink() {
        val (activity, shown) = openNightSkyFromHome()

        (shown["ns-2"] as SectionItemCardView).findViewById<View>(R.id.item_flip_button).performClick()

        val flip = shadowOf(activity).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, flip.component!!.className)
        assertEquals("https://news.example.com/ns-2", flip.getStringExtra(Intent.EXTRA_TEXT))
    }
}
