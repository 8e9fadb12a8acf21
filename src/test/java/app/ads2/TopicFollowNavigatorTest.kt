/*
 * Opens a topic from the home carousel, personalizes it on its section screen and checks that the
 * server adds it to the home. The topic link opened from the home activity yields the intent that
 * builds the SectionActivity. The personalize button there opens a sheet. Once that sheet's Done
 * closes it, a prompt offers the topic for the home. Confirming the prompt must put the topic's
 * remote id among the carousel favorites the API returns.
 */
package app.ads2

import flipboard.activities.views
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.SectionActivity
import flipboard.activities.StandInApp
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TopicFollowNavigatorTest {
    @get:Rule val app = StandInApp()

    @Test
    fun aTopicPersonalizedFromItsSpaceIsOfferedForTheHomeAndAddedThereOnTheServer() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).also(app.screens::add).setup().get()
        SectionLinkOpener(home, "test").openSectionLink(ValidSectionLink("flipboard/topic/travel", feedType = "topic", title = "Travel"))
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).also(app.screens::add).setup().get()
        // The click below needs the personalize button on screen, so the test first waits until it
        // is shown.
        settle { activity.findViewById<View>(R.id.section_action_bar_personalize)?.isShown == true }

        activity.findViewById<View>(R.id.section_action_bar_personalize).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        views(sheet.window!!.decorView).filterIsInstance<Button>().first { it.text == "Done" }.performClick()
        // The prompt is a second dialog. Waiting until the latest dialog is no longer the sheet
        // keeps the next lookup from reading the sheet again.
        settle { ShadowDialog.getLatestDialog() !== sheet }
        val prompt = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue("Add Travel to your home?" in views(prompt).filterIsInstance<android.widget.TextView>().map { it.text.toString() })

        // The primary button is the prompt's acceptance, the step that sends the topic to the
        // server.
        prompt.findViewById<View>(R.id.actionButtonPrimary).performClick()
        val api = FlipboardManager.instance.flapClient.api
        // The favorite does not appear at once, so the test polls the carousel favorites until the
        // topic is among them, then asserts on a fresh fetch.
        settle { api.getCarouselFavorites(0, 0).blockingFirst().results.orEmpty().any { it.remoteid == "flipboard/topic/travel" } }
        assertTrue(api.getCarouselFavorites(0, 0).blockingFirst().results.orEmpty().any { it.remoteid == "flipboard/topic/travel" })
    }
}
