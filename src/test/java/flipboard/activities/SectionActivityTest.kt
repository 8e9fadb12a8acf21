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

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {
    @get:Rule val app = StandInApp()

    @Test
    fun aSectionOpenedByItsIdShowsTheServersItems() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "auth/flipboard/coverstories", "test", null, null, false, null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        settle { "Rivers return to the old town" in texts(root) }
        val cards = views(root).filterIsInstance<SectionItemCardView>()
        assertEquals(listOf("cs-1", "cs-2", "cs-3", "cs-4", "cs-5"), cards.map { it.getItem().id })
    }

    @Test
    fun theSectionScreenAsksForAdConsentOnlyWhileItIsPending() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "auth/flipboard/coverstories", "test", null, null, false, null)
        val screen = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        settle { true }
        assertNull(ShadowDialog.getLatestDialog()) // consent doesn't apply here

        FlipboardPrefs.getPreferences().edit().putString("pref_key_override_enable_gdpr_consent", GdprConsent.GdprOverride.FORCE_ENABLED.ordinal.toString()).commit()
        screen.pause().resume()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.pause().resume()
        settle { true }

        assertSame(prompt, ShadowDialog.getLatestDialog())
        assertEquals("1", GdprConsent.getConsentString())
    }

    @Test
    fun flippingToTheLastPageLoadsTheNextPageOfTheFeed() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/food", "test", null, null, false, null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val section = FlipboardManager.instance.user.getSectionById("flipboard/topic/food")
        settle { section.items.size == 20 && views(activity.window.decorView).any { it is FlipView } }
        val flipView = views(activity.window.decorView).filterIsInstance<FlipView>().first()

        flipView.setCurrentItem(flipView.adapter!!.count - 1, false)
        settle { section.items.size > 20 }

        assertEquals("fd-24", section.items.last().id)
        settle { flipView.adapter!!.count == 8 }
        assertEquals(8, flipView.adapter!!.count)
    }

    @Test
    fun aTopicLinkOpensTheTopicSpaceWithTheTopicsItemsInAList() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        SectionLinkOpener(home, "test").openSectionLink(ValidSectionLink("flipboard/topic/food", feedType = "topic", title = "Food"))
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        settle { views(activity.window.decorView).any { it is SectionItemCardView } }

        val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().first { rv -> views(rv).any { it is SectionItemCardView } }
        assertEquals("fd-1", views(list).filterIsInstance<SectionItemCardView>().first().getItem().id)
    }

    @Test
    fun aSectionTheServerHasNoItemsForOpensEmptyAndAsksForNoMore() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/music", "test", null, null, false, null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        settle { views(activity.window.decorView).any { it is FlipView } }

        val flipView = views(activity.window.decorView).filterIsInstance<FlipView>().first()
        assertEquals(0, flipView.adapter!!.count)
        assertNull(activity.findViewById(R.id.section_loading))
        assertFalse(FlipboardManager.instance.user.getSectionById("flipboard/topic/music").hasMoreItems())
    }

    @Test
    fun pullingAHomeCarouselPageDownReloadsItFromTheServer() {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        val carousel = activity.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager).adapter as HomeCarouselAdapter
        val shown = { views(activity.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { "Rivers return to the old town" in texts(it) } }
        settle { carousel.getBoardAt(0) != null && carousel.getSectionAt(0)!!.items.size == 5 && shown() != null }
        val section = carousel.getSectionAt(0)!!
        val list = shown()!!
        FlipboardManager.instance.flapClient.api.flagItemWithType("cs-1", section.remoteId, null, "offensive").blockingFirst()

        val swipe = generateSequence(list.parent as View) { it.parent as? View }.filterIsInstance<SwipeRefreshLayout>().first()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle { section.items.size == 4 && "Rivers return to the old town" !in texts(list) }

        assertEquals(listOf("cs-2", "cs-3", "cs-4", "cs-5"), section.items.map { it.id })
        assertTrue("Rivers return to the old town" !in texts(list))
        assertEquals("cs-2", views(list).filterIsInstance<SectionItemCardView>().first().getItem().id)
    }
}
