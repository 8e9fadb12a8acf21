/*
 * Reports one item for two reasons at once from its overflow menu and checks that the server gets
 * one report per reason. The section screen is opened straight from an intent, and every step
 * after that is a tap on text in the newest dialog. The resulting requests are read back from
 * app.server.reports.
 */
package flipboard.gui.section

import app.res.IdRes
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.SectionActivity
import flipboard.activities.StandInApp
import flipboard.activities.find
import flipboard.activities.views
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** An item reported for several reasons from its menu in the section screen. */
@RunWith(RobolectricTestRunner::class)
class ReportListTest {
    /**
     * The rule owns the screens and the server whose reports are checked.
     */
    @get:Rule val app = StandInApp()

    /**
     * Looks up the string resource's text in the app's own resources and clicks the first view in
     * the newest dialog that shows it. A missing text fails with a null pointer.
     */
    private fun tap(text: Int) = find(ShadowDialog.getLatestDialog().window!!.decorView, RuntimeEnvironment.getApplication().getString(text))!!.performClick()

    @Test
    fun eachReasonPickedInTheListFlagsTheItemOnTheServer() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic/science", "test", null, null, false, null)
        val feed = Robolectric.buildActivity(SectionActivity::class.java, intent).also(app.screens::add).setup().get()
        // The overflow button appears only once the feed has rendered at least one item.
        settle { views(feed.window.decorView).any { it.id == IdRes.item_overflow_button } }
        views(feed.window.decorView).first { it.id == IdRes.item_overflow_button }.performClick()

        // These are the menu entry, the choice to pick several reasons, the two reasons, and then
        // the report text again to send. Changing the order or leaving one out would change which
        // dialog the next tap searches.
        tap(R.string.report_item)
        tap(R.string.report_several)
        tap(R.string.report_offensive)
        tap(R.string.report_nsfw)
        tap(R.string.report_item)
        // Two reasons picked should give exactly two report requests.
        settle { app.server.reports.size == 2 }

        @Suppress("UNCHECKED_CAST")
        val types = app.server.reports.map { (it["fields"] as Map<String, List<String>>).getValue("type").single() }
        // The values are compared as a set, so the order of the two requests does not matter.
        assertEquals(setOf("offensive", "nsfw"), types.toSet())
    }
}
