package flipboard.gui.section

import android.view.View
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.SectionActivity
import flipboard.activities.StandInApp
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedSectionLink
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class GroupMagazineInvitesTest {
    @get:Rule val app = StandInApp(signedIn = false)
    private val server: FlapServer get() = app.server
    private val screens get() = app.screens

    private val magazine = Section("flipboard/magazine/m-1", "magazine", "Things to Read Later", "flipboard", null, false)
    /**
     * The invite names the same magazine by its target and carries a token; only the signed-out
     * test uses it.
     */
    private val invite = Invite().apply { magazineTarget = "m-1"; inviteToken = "join-read-later"; title = "Things to Read Later"; authorDisplayName = "Rita Reader" }

    @Test
    fun theMagazineAUserWasInvitedToCarriesTheInviteAndAcceptingMakesTheUserAContributor() {
        signIn("walt@example.com", "pen and ink")
        val context = RuntimeEnvironment.getApplication()
        // The link is opened from the application context, so the started section screen is read
        // from the application's shadow.
        SectionLinkOpener.create(FeedSectionLink().apply { remoteid = magazine.remoteId; feedType = "magazine"; title = magazine.title }).open(context, "test")
        Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).also(screens::add).setup()
        settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.actionButtonPrimary) != null }

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.actionButtonPrimary).performClick()
        // Waits for the server to record the contributor, then requires that id to be the only
        // one.
        settle { 1002L in server.magazineContributors("m-1") }

        assertEquals(listOf(1002L), server.magazineContributors("m-1"))
    }

    @Test
    fun aSmartMagazineBoardIsMadeOnceForItsTopicAndOpensTheMagazine() {
        signIn()
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).also(screens::add).setup().get()

        // Running twice is the point: the second call must not add a board and must still open the
        // section.
        repeat(2) {
            createSmartMagazine(activity, magazine, "flipboard/topic/science", "Science")
            settle { shadowOf(activity).peekNextStartedActivity() != null }
            assertTrue(shadowOf(activity).nextStartedActivity.component!!.className.endsWith("SectionActivity"))
        }

        // Asks the server for the user's boards through the app's client and blocks for the first
        // answer.
        val boards = FlipboardManager.instance.flapClient.api.getUserBoards().blockingFirst().results
        assertEquals(1, boards.count { it.rootTopic?.remoteid == "flipboard/topic/science" })
    }

    @Test
    fun aSignedOutUserIsSentHomeToSignInFirst() {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).also(screens::add).setup().get()

        handleInvite(activity, magazine, invite)

        val home = shadowOf(activity).nextStartedActivity
        // The home intent carries extra_show_invite_dialog set to true, and the current screen
        // finishes.
        assertTrue(home.getBooleanExtra("extra_show_invite_dialog", false))
        assertTrue(activity.isFinishing)
        assertTrue(server.magazineContributors("m-1").isEmpty())
    }
}
