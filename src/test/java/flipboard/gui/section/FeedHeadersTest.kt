/*
 * Opens feeds under Robolectric and checks the header row each one shows. The first test opens the
 * science topic through a section link from the home screen and expects a shown section header
 * naming it. The second opens the weekend feed, taps its Food suggestion, and expects the started
 * feed to show a topic header whose text ends with the title. Each next screen is built from the
 * intent the previous one started.
 */
package flipboard.gui.section

import android.view.View
import app.community.SectionHeaderView
import app.community.SuggestedSectionView
import app.topic.TopicHeaderView
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.SectionActivity
import flipboard.activities.StandInApp
import flipboard.activities.texts
import flipboard.activities.views
import flipboard.model.ValidSectionLink
import flipboard.gui.board.HomeCarouselActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The header rows over a feed: a section's header, a topic's header. */
@RunWith(RobolectricTestRunner::class)
class FeedHeadersTest {
    @get:Rule val app = StandInApp()

    @Test
    fun aTopicsFeedIsHeadedByItsCoversSectionHeader() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).also(app.screens::add).setup().get()
        SectionLinkOpener(home, "test").openSectionLink(ValidSectionLink("flipboard/topic/science", feedType = "topic", title = "Science"))
        val science = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).also(app.screens::add).setup().get()
        // Several header views may be in the tree; only one that is shown counts.
        settle { views(science.window.decorView).any { it is SectionHeaderView && it.isShown } }

        val header = views(science.window.decorView).filterIsInstance<SectionHeaderView>().first { it.isShown }
        assertTrue("Science" in texts(header))
    }

    @Test
    fun aSuggestedTopicOpensAsATopicUnderItsHeader() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/weekend", "test", null, null, false, null)
        val weekend = Robolectric.buildActivity(SectionActivity::class.java, intent).also(app.screens::add).setup().get()
        val rows = { views(weekend.window.decorView).filterIsInstance<SuggestedSectionView>().filter { it.visibility == View.VISIBLE } }
        settle { rows().isNotEmpty() }
        // Picks the row by its item's title rather than by its position.
        rows().first { it.item?.title == "Food" }.performClick()

        val food = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(weekend).nextStartedActivity).also(app.screens::add).setup().get()
        settle { views(food.window.decorView).any { it is TopicHeaderView && it.isShown } }

        val header = views(food.window.decorView).filterIsInstance<TopicHeaderView>().first { it.isShown }
        // Only the end of a text has to match, so any prefix before the title passes.
        assertTrue(texts(header).any { it.endsWith("Food") })
    }
}
