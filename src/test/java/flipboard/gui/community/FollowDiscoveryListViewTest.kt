package flipboard.gui.community

import flipboard.activities.views
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.community.SuggestedSectionView
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.SectionActivity
import flipboard.activities.StandInApp
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FollowDiscoveryListViewTest {
    @get:Rule val app = StandInApp()

    @Test
    fun aFeedsSuggestedTopicsShowWithTheirFollowersAndAFollowReachesTheServer() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/weekend", "test", null, null, false, null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).also(app.screens::add).setup().get()
        // Only visible rows count, so hidden suggestion views left in the tree don't change the
        // order.
        val rows = { views(activity.window.decorView).filterIsInstance<SuggestedSectionView>().filter { it.visibility == View.VISIBLE } }
        settle { rows().isNotEmpty() }
        assertEquals(listOf("Food", "Science"), rows().map { it.item?.title })
        // The counts are shown abbreviated, with the singular form for one follower.
        assertEquals(listOf("1.2K followers", "1 follower"), rows().map { it.findViewById<TextView>(R.id.suggested_section_subtitle).text.toString() })

        rows().first().findViewById<View>(R.id.follow_button).performClick()
        // The wait is only for the topics key to appear; its contents are checked afterwards.
        settle { app.server.stateOf("reader@example.com")?.has("topics") == true }

        assertNotNull(FlipboardManager.instance.user.findSection("flipboard/topic/food"))
        assertEquals("[\"flipboard/topic/food\"]", app.server.stateOf("reader@example.com")!!.get("topics").toString())
    }
}
