/*
 * Robolectric tests that open SectionActivity, and the home carousel, against the server the
 * StandInApp rule starts. Each test builds an activity from an intent and polls with settle until
 * the view tree shows the expected state. The view tree is searched with views and texts. The test
 * then asserts on card ids, page positions or what the server recorded. pagedItems turns a
 * FlipView to every page in turn to read the ids in page order. State is shared through
 * FlipboardManager.instance and FlipboardPrefs, so a preference written in a test only reaches
 * activities built or resumed after the write.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import flipboard.activities.LaunchActivityTest.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import consent.GdprConsent
import flipboard.service.FlipboardPrefs
import org.robolectric.shadows.ShadowDialog
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.ValidSectionLink
import org.robolectric.Shadows.shadowOf
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads2.HomeCarouselAdapter
import app.res.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.item.SectionItemCardView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.FlintServer
import androidx.core.view.children
import org.robolectric.annotation.Config
import settings.ButtonSettings

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {
    /**
     * JUnit runs the rule's before() ahead of each test, so the server and the signed-in user
     * exist before any activity here is built.
     */
    @get:Rule val app = StandInApp()

    @Test
    fun aSectionOpenedByItsIdShowsTheServersItems() {
        // The section is named by its id; the other arguments are passed as null or false.
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "auth/flipboard/coverstories", "test", null, null, false, null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        // Waiting for a headline first means the FlipView exists by the next line, where first()
        // would throw NoSuchElementException on an empty list.
        settle { "Rivers return to the old town" in texts(root) }
        val flipView = views(root).filterIsInstance<FlipView>().first()
        // pagedItems runs again on every poll and the list is compared in order, so cs-1 to cs-5
        // must come in that order across the pages.
        settle { pagedItems(flipView) == listOf("cs-1", "cs-2", "cs-3", "cs-4", "cs-5") }
    }

    @Test
    fun theSectionScreenAsksForAdConsentOnlyWhileItIsPending() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "auth/flipboard/coverstories", "test", null, null, false, null)
        val screen = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        settle { true }
        assertNull(ShadowDialog.getLatestDialog()) // consent doesn't apply here

        // The override is stored as the enum's ordinal in string form. The screen only picks it up
        // on resume, hence the pause and resume that follow.
        FlipboardPrefs.getPreferences().edit().putString("pref_key_override_enable_gdpr_consent", GdprConsent.GdprOverride.FORCE_ENABLED.ordinal.toString()).commit()
        screen.pause().resume()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the prompt records consent, checked below as the string "1".
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A second resume with consent no longer pending must not build a new dialog.
        screen.pause().resume()
        settle { true }

        // The latest dialog is still the accepted prompt, which proves that no other dialog was
        // created.
        assertSame(prompt, ShadowDialog.getLatestDialog())
        assertEquals("1", GdprConsent.getConsentString())
    }

    @Test
    fun flippingToTheLastPageLoadsTheNextPageOfTheFeed() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/food", "test", null, null, false, null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // The section object is looked up once and its items list grows as further pages are
        // fetched into it.
        val section = FlipboardManager.instance.user.getSectionById("flipboard/topic/food")
        // The paginator lays the items out once the flip view has its size: five pages of four.
        settle { section.items.size == 20 && views(activity.window.decorView).filterIsInstance<FlipView>().firstOrNull()?.adapter?.count == 5 }
        val flipView = views(activity.window.decorView).filterIsInstance<FlipView>().first()

        // Jumping straight to the last page, index 4 of 5 and without animation, is what asks for
        // the next page of the feed.
        flipView.setCurrentItem(flipView.adapter!!.count - 1, false)
        settle { section.items.size > 20 }

        // The fetch added four items, fd-21 to fd-24, so the last id is fd-24.
        assertEquals("fd-24", section.items.last().id)
        // The paginator's pages: five of four items, then the next page's items in the groups they came in (three, then the last).
        settle { flipView.adapter!!.count == 7 }
        // Ids not starting with "fd-" are dropped before comparing. The exact sequence fd-1 to
        // fd-24 then shows that no item was lost or repeated: 20 items on five pages, then 3 and 1
        // on two more, making 7.
        assertEquals((1..24).map { "fd-$it" }, pagedItems(flipView).filter { it.startsWith("fd-") })
    }

    @Test
    fun aTopicLinkOpensTheTopicSpaceWithTheTopicsItemsInAList() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        // openSectionLink only starts an intent from home. Robolectric does not launch it, so the
        // next line builds the activity from shadowOf(home).nextStartedActivity.
        SectionLinkOpener(home, "test").openSectionLink(ValidSectionLink("flipboard/topic/food", feedType = "topic", title = "Food"))
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        settle { views(activity.window.decorView).any { it is SectionItemCardView } }

        // Only the RecyclerView that holds cards is taken, as other RecyclerViews may be in the
        // tree.
        val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().first { rv -> views(rv).any { it is SectionItemCardView } }
        // The list shows the feed in order, so its first card is fd-1.
        assertEquals("fd-1", views(list).filterIsInstance<SectionItemCardView>().first().getItem().id)
    }

    @Test
    fun aSectionTheServerHasNoItemsForOpensEmptyAndAsksForNoMore() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/music", "test", null, null, false, null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        settle { views(activity.window.decorView).any { it is FlipView } }

        val flipView = views(activity.window.decorView).filterIsInstance<FlipView>().first()
        // The end of the feed is its only page, once the pages' own refresh of it is done.
        settle { activity.getString(R.string.end_of_feed) in texts(flipView) && flipView.adapter!!.count == 1 }
        // The loading view is gone from the hierarchy once the empty feed has loaded.
        assertNull(activity.findViewById(R.id.section_loading))
        // hasMoreItems false means the section asks the server for nothing further.
        assertFalse(FlipboardManager.instance.user.getSectionById("flipboard/topic/music").hasMoreItems())
    }

    /** The ids of the items on the pages of [flipView], turning to each page in turn. */
    private fun pagedItems(flipView: FlipView): List<String> = (0 until flipView.adapter!!.count).flatMap { page ->
        flipView.setCurrentItem(page, false)
        // Idling the main looper lets the FlipView lay out the page just made current before its
        // children are read.
        shadowOf(RuntimeEnvironment.getApplication().mainLooper).idle()
        // The FlipView keeps neighbouring pages as children too. Only children whose adapter
        // position equals page are kept, otherwise a neighbour's items would be counted twice.
        flipView.children.filter { flipView.adapter!!.getItemPosition(it) == page }.flatMap { views(it) }.filterIsInstance<SectionItemCardView>().map { it.getItem().id!! }.toList()
    }

    /** Brand safety (en_US only) would hold the ads until the pages have items left to lay out. */
    @Test
    @Config(qualifiers = "en-rGB")
    fun aFlippedSectionShowsTheAdServersAdOnThePageItsPacingGivesAndReportsItWhenTurnedTo() {
        // FlintServer takes a fixed port. The finally block stops it even when an assertion fails,
        // so the port is free for later tests.
        val flint = FlintServer.start(8081)
        try {
            // The pacing override is written before the activity is built, so the ad placement
            // reads "2".
            FlipboardPrefs.getPreferences().edit().putString("pref_key_ad_insertion_range_override_flipping", "2").commit()
            val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/food", "test", null, null, false, null)
            val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
            // The condition waits both for the FlipView and for at least one ad request to reach
            // FlintServer.
            settle { views(activity.window.decorView).any { it is FlipView } && flint.adRequests.isNotEmpty() }
            val flipView = views(activity.window.decorView).filterIsInstance<FlipView>().first()
            // The first ad request names the section being viewed.
            assertEquals("flipboard/topic/food", flint.adRequests.first()["section_id"])

            // No ad seen yet and ads two pages apart: the ad takes a page of its own after the next two.
            flipView.setCurrentItem(1, false)
            settle { "Sponsored in flipboard/topic/food" in texts(flipView) }
            // single fails if ad-1 appears on more than one card. The card's parent is the page
            // view, whose adapter position is checked next.
            val adPage = views(flipView).filterIsInstance<SectionItemCardView>().single { it.getItem().id == "ad-1" }.parent as View
            assertEquals(2, flipView.adapter!!.getItemPosition(adPage))
            // The ad page holds the ad card alone.
            assertEquals(listOf("ad-1"), views(adPage).filterIsInstance<SectionItemCardView>().map { it.getItem().id })
            // Nothing is reported while the ad page has only been laid out, not turned to.
            assertTrue(flint.events.isEmpty())

            // Turning to page 2 shows the ad page, which sends exactly one impression event.
            flipView.setCurrentItem(2, false)
            settle { flint.events.isNotEmpty() }
            assertEquals(listOf("impression" to "impression-1"), flint.events)
        } finally {
            flint.stop()
        }
    }

    @Test
    fun openingAnItemOfAFlippedSectionBringsASimilarStoryOnThePageAfterIt() {
        // The delay of 0 is written before ButtonSettings.load() and before the activity is built,
        // so the similar story is asked for without waiting.
        FlipboardPrefs.getPreferences().edit().putLong("similar_article_delay_seconds", 0).commit()
        ButtonSettings.load()
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/science", "test", null, null, false, null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        settle { views(activity.window.decorView).any { it is SectionItemCardView && it.getItem().id == "sc-1" } }
        val flipView = views(activity.window.decorView).filterIsInstance<FlipView>().first()

        // Tapping the card opens the item, which both starts DetailActivity and brings in the
        // similar story.
        views(flipView).filterIsInstance<SectionItemCardView>().first { it.getItem().id == "sc-1" }.performClick()
        settle { "Night trains across the continent" in texts(flipView) }

        // Only the started intent is checked; the DetailActivity itself is never built.
        assertEquals(DetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val similar = views(flipView).filterIsInstance<SectionItemCardView>().single { it.getItem().title == "Night trains across the continent" }
        // sc-1 is on page 0, so the similar story's page is at adapter position 1, directly after
        // it.
        assertEquals(1, flipView.adapter!!.getItemPosition(similar.parent as View))
    }

    @Test
    fun pullingAHomeCarouselPageDownReloadsItFromTheServer() {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        // The adapter is cast to HomeCarouselAdapter for getBoardAt and getSectionAt.
        val carousel = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager).adapter as HomeCarouselAdapter
        // A lambda, so each call searches the current view tree again for the RecyclerView showing
        // the first headline.
        val shown = { views(activity.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { "Rivers return to the old town" in texts(it) } }
        // The && short-circuit means getSectionAt(0)!! is reached only once getBoardAt(0) is
        // non-null.
        settle { carousel.getBoardAt(0) != null && carousel.getSectionAt(0)!!.items.size == 5 && shown() != null }
        val section = carousel.getSectionAt(0)!!
        val list = shown()!!
        // blockingFirst waits until the server has taken the flag, so the refresh below already
        // sees cs-1 removed.
        FlipboardManager.instance.flapClient.api.flagItemWithType("cs-1", section.remoteId, null, "offensive").blockingFirst()

        // Walks up from the list to the nearest SwipeRefreshLayout. The next line reads its
        // private mListener by reflection and calls onRefresh, as a pull gesture would.
        val swipe = generateSequence(list.parent as View) { it.parent as? View }.filterIsInstance<SwipeRefreshLayout>().first()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The condition waits for both the section and the list to drop cs-1, since the list may
        // redraw after the items change.
        settle { section.items.size == 4 && "Rivers return to the old town" !in texts(list) }

        // Only cs-1 is gone; the other four items keep their order.
        assertEquals(listOf("cs-2", "cs-3", "cs-4", "cs-5"), section.items.map { it.id })
        assertTrue("Rivers return to the old town" !in texts(list))
        // The list now begins with cs-2.
        assertEquals("cs-2", views(list).filterIsInstance<SectionItemCardView>().first().getItem().id)
    }
}
