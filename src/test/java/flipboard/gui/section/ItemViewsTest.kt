/*
 * Drives the section screen the way a reader reaches it and checks that each item kind gets its
 * own view. openNightSkyFromHome walks from the home carousel's Science page to its trailing
 * section link, then builds the SectionActivity from the intent that click started and hands back
 * its FlipView. turnTo then pages forward until an item id is on screen and returns that item's
 * view, so the tests can cast it to the kind they expect. Every test starts from that shared
 * opening, and the StandInApp rule supplies the screens and the server data behind them.
 */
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
import flipboard.activities.find
import flipboard.activities.texts
import flipboard.activities.views
import flipboard.flip.FlipView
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A section's items in the views of their kinds, opened as the reader opens them: from a section link on a home page. */
@RunWith(RobolectricTestRunner::class)
class ItemViewsTest {
    /**
     * Each screen built here is added to app.screens, so the rule holds every activity the test
     * opens.
     */
    @get:Rule val app = StandInApp()

    /** The Night Sky section, opened from its link at the end of the home carousel's Science page, with its pages. */
    private fun openNightSkyFromHome(): Pair<SectionActivity, FlipView> {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).also(app.screens::add).setup().get()
        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)
        val carousel = pager.adapter as HomeCarouselAdapter
        // getItemIndex gives a negative index until the carousel adapter knows the Science
        // section, so the test waits for that before asking for the page.
        settle { carousel.getItemIndex("flipboard/topic/science") >= 0 }
        val science = carousel.getItemIndex("flipboard/topic/science")
        // The pager keeps neighbouring pages as views too, so the Science list is picked by a
        // headline only it shows, not by its position.
        val scienceList = { views(pager).filterIsInstance<RecyclerView>().firstOrNull { rv -> views(rv).any { it is TextView && it.text.toString() == "Bees that count to five" } } }
        // The page is selected again on each check, in case the pager has not yet taken the
        // change, until the Science list with that headline is rendered.
        settle { if (pager.currentItem != science) pager.setCurrentItem(science, false); scienceList() != null }
        val list = scienceList()!!
        // The section link sits at the end of the list, so the list jumps to its last adapter
        // position and waits for that row to be bound.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle { views(list).any { it is SectionLinkItemView } }
        views(list).first { it is SectionLinkItemView }.performClick()

        // nextStartedActivity takes the intent that the link click asked the home screen to start,
        // and that intent becomes the section screen under test.
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).also(app.screens::add).setup().get()
        // The FlipView is only added after the section loads, so the test waits for it before
        // returning it.
        settle { views(activity.window.decorView).any { it is FlipView } }
        return activity to views(activity.window.decorView).filterIsInstance<FlipView>().first()
    }

    /** The item views of the page shown and the pages on either side of it, by item id. */
    private fun itemViews(flip: FlipView) = views(flip).filterIsInstance<ChildItemView>().filter { it.view.parent !is SimilarItemsView }.associateBy { it.getItem()?.id }

    /** The view of item [id], the pages turned one by one until it shows. */
    private fun turnTo(flip: FlipView, id: String): ChildItemView {
        // Each check turns at most one page, without animation, when the item is not yet shown.
        // For example, from page 0 with ns-3 on page 2, two failed checks turn to page 2 and the
        // third check passes. itemViews also covers the neighbouring pages, so isShown, not mere
        // presence, decides.
        settle { (itemViews(flip)[id]?.view?.isShown == true).also { shows -> if (!shows) flip.setCurrentItem(flip.currentItem + 1, false) } }
        // getValue throws if the id has dropped out of the item views between the wait and this
        // lookup.
        return itemViews(flip).getValue(id)
    }

    /**
     * Walks ns-1 to ns-5 in order, and each cast fails the test if an item got a view of another
     * kind.
     */
    @Test
    fun aSectionOpenedFromHomeShowsItsItemsInTheViewsOfTheirKinds() {
        val (activity, flip) = openNightSkyFromHome()
        // The title in the bar comes from the section that the home link opened.
        assertEquals("Night Sky", activity.findViewById<TextView>(R.id.section_action_bar_title).text.toString())

        val video = turnTo(flip, "ns-1") as VideoItemView
        assertTrue("01:35" in texts(video))
        // its picture, from the stand-in server (Picasso hands loaded pictures over 200 ms apart on the main looper's clock)
        val picture = video.findViewById<View>(R.id.item_video_media)
        // Each check moves the main looper's clock on by 50 ms, so a few checks cover the gap
        // between loaded pictures until the media view holds an ImageView with a drawable.
        settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); views(picture).any { it is ImageView && it.drawable != null } }
        assertTrue(turnTo(flip, "ns-2") is SectionItemCardView)
        val link = turnTo(flip, "ns-3") as SectionLinkItemView
        // On a link item the item action bar must be visible, not just present in the layout.
        assertTrue(link.findViewById<ItemActionBar>(R.id.item_action_bar).isShown)
        val storyboard = turnTo(flip, "ns-4") as StoryBoardView
        assertTrue("Opening the dome at dusk" in texts(storyboard))
        // ns-5 maps to the SimilarItemsView itself, because itemViews leaves out the child item
        // views inside it. The two titles come from its children.
        val similar = turnTo(flip, "ns-5") as SimilarItemsView
        assertTrue(texts(similar).containsAll(listOf("How to spot Saturn's rings", "Binoculars for beginners")))
        // the bar over the pages leads back
        activity.findViewById<View>(R.id.section_action_bar_back).performClick()
        // A back tap only asks the activity to finish, so isFinishing is the check rather than a
        // destroyed state.
        assertTrue(activity.isFinishing)
    }

    /**
     * The card's flip button starts a share of the item's link rather than acting in place.
     */
    @Test
    fun aCardsFlipButtonOpensTheFlipWithTheItemsLink() {
        val (activity, pages) = openNightSkyFromHome()

        (turnTo(pages, "ns-2") as SectionItemCardView).findViewById<View>(R.id.item_flip_button).performClick()

        // The intent is taken from the section activity, because the card lives on that screen.
        val flip = shadowOf(activity).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, flip.component!!.className)
        // The share text is the link of the item whose card was tapped, ns-2.
        assertEquals("https://news.example.com/ns-2", flip.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * Hiding an item must remove its page while the pages after it stay reachable.
     */
    @Test
    fun aStoryHiddenFromItsMenuLeavesItsPage() {
        val (_, pages) = openNightSkyFromHome()

        // The overflow button on ns-3's action bar opens a menu dialog.
        turnTo(pages, "ns-3").view.findViewById<View>(R.id.item_action_bar_more).performClick()
        // The option is found by its text in the latest dialog, and the test fails with a null if
        // no such text is there.
        find(ShadowDialog.getLatestDialog().window!!.decorView, "Hide this story")!!.performClick()

        // The id leaving the item views means its page was removed, not only hidden from sight.
        settle { "ns-3" !in itemViews(pages) }
        // The next item, ns-4, must still come up as a storyboard after the removal.
        assertTrue(turnTo(pages, "ns-4") is StoryBoardView)
    }
}
