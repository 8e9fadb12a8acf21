/*
 * Opens the science topic feed while signed in, takes the action bar of the first section link row
 * and taps its actions. A like must raise the like count the server reports through the app's own
 * client and mark the local item liked. Share must start a chooser around a send intent with the
 * item's address. A report chosen from the more menu must reach the server with the item id and
 * reason as form fields.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.View
import app.res.R
import flipboard.activities.addTheShareSheet
import flipboard.activities.DetailActivityTest.Companion.find
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.LaunchActivityTest.Companion.startApp
import flipboard.activities.SectionActivity
import flipboard.activities.views
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.FlapServer

/** The action bar under an item of a section's page: like and report reach the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ItemActionBarTest {
    /**
     * Returned by startApp in setup and stopped after each test.
     */
    private lateinit var server: FlapServer
    private lateinit var activity: SectionActivity
    private lateinit var section: Section
    private lateinit var bar: ItemActionBar

    @Before
    fun openTheSectionWithAnActionBar() {
        server = startApp()
        signIn()
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/science", "test", null, null, false, null)
        activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // Read from the user after the activity is built; the like test checks the item state on
        // this object.
        section = FlipboardManager.instance.user.getSectionById("flipboard/topic/science")
        // the bar under the section's link to Night Sky (sc-3), a row of the section's page
        settle { views(activity.window.decorView).any { it is SectionLinkItemView } }
        // Takes the first link row in view order and its action bar.
        bar = views(activity.window.decorView).filterIsInstance<SectionLinkItemView>().first().findViewById(R.id.item_action_bar)
    }

    @After
    fun stopServer() = server.stop()

    /** The likes the server counts for [oid], read through the app's client. */
    private fun likesOnTheServer(oid: String): Int =
        FlipboardManager.instance.flapClient.api.getCommentary(listOf(oid), false).blockingFirst().items.first().likeCount

    @Test
    fun aLikeReachesTheServer() {
        val like = bar.findViewById<View>(R.id.item_action_bar_like)
        assertEquals(View.VISIBLE, like.visibility)

        like.performClick()
        settle { likesOnTheServer("sc-3") == 1 }

        assertEquals(1, likesOnTheServer("sc-3"))
        assertTrue(section.findItemById("sc-3")!!.isLiked)
    }

    @Test
    fun shareHandsTheItemsAddressToTheShareSheet() {
        addTheShareSheet(activity)
        bar.findViewById<View>(R.id.item_action_bar_share).performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the send intent as EXTRA_INTENT; this typed getParcelableExtra
        // overload exists from API 33.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://news.example.com/night-sky", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aReportFromTheMoreMenuFlagsTheItemOnTheServer() {
        bar.findViewById<View>(R.id.item_action_bar_more).performClick()
        find(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.report_item))!!.performClick()
        // Two menus in a row: the report entry opens a second dialog, from which the offensive
        // reason is picked.
        find(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.report_offensive))!!.performClick()
        settle { server.reports.isNotEmpty() }

        @Suppress("UNCHECKED_CAST")
        val fields = server.reports.single()["fields"] as Map<String, List<String>>
        assertEquals(listOf("sc-3"), fields["oid"])
        assertEquals(listOf("offensive"), fields["type"])
    }
}
