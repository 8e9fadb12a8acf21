package flipboard.gui

import android.content.DialogInterface
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.res.R
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.StandInApp
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FollowButtonTest {
    @get:Rule val app = StandInApp(signedIn = false)
    private val screens get() = app.screens

    private val travel = Section("flipboard/topic/travel", "topic", "Travel", "flipboard", null, false)

    /**
     * Builds the host activity, hands its controller to the rule's screen list and shows only the
     * button; the section is assigned after the button is in the window.
     */
    private fun button(): Pair<HomeCarouselActivity, FollowButton> {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).also(screens::add).setup().get()
        val button = FollowButton(activity)
        activity.setContentView(button)
        button.section = travel
        return activity to button
    }

    @Test
    fun followingATopicShowsItFollowedAndUnfollowingAsksFirst() {
        signIn()
        val (activity, button) = button()
        val flipper = button.findViewById<ViewFlipper>(R.id.following_button_flipper)

        button.findViewById<android.view.View>(R.id.follow_button).performClick()
        // Flipper child 1 is the followed state and child 0 the follow state; the server's topic
        // list is awaited on its own after the local follow shows.
        settle { flipper.displayedChild == 1 }
        assertNotNull(FlipboardManager.instance.user.findSection(travel.remoteId))
        assertEquals(1, flipper.displayedChild)
        settle { "flipboard/topic/travel" in topicsOnServer() }
        assertEquals(listOf("flipboard/topic/travel"), topicsOnServer())

        button.findViewById<android.view.View>(R.id.following_button).performClick()
        // Tapping the followed state opens a confirmation under unfollow_confirmation, and the
        // section stays followed until its positive button is pressed.
        settle { activity.supportFragmentManager.findFragmentByTag("unfollow_confirmation") != null }
        assertNotNull(FlipboardManager.instance.user.findSection(travel.remoteId))
        clickPositive(activity, "unfollow_confirmation")
        settle { flipper.displayedChild == 0 }
        assertNull(FlipboardManager.instance.user.findSection(travel.remoteId))
        assertEquals(0, flipper.displayedChild)
        settle { topicsOnServer().isEmpty() }
        assertEquals(emptyList<String>(), topicsOnServer())
    }

    @Test
    fun aSignedOutUserIsAskedToSignInForAFollowThatNeedsAnAccount() {
        val (activity, button) = button()
        // With requireAccount set and no signed-in user, the click starts the login activity and
        // follows nothing.
        button.requireAccount = true

        button.findViewById<android.view.View>(R.id.follow_button).performClick()

        assertEquals(AccountLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertNull(FlipboardManager.instance.user.findSection(travel.remoteId))
    }

    /**
     * Returns an empty list when the server holds no state for the account or no topics array, so
     * a cleared list and one never written look the same.
     */
    private fun topicsOnServer() = app.server.stateOf("reader@example.com")?.getAsJsonArray("topics")?.map { it.asString }.orEmpty()

    companion object {
        /** Taps the positive button of the dialog fragment shown under [tag]. */
        fun clickPositive(activity: androidx.fragment.app.FragmentActivity, tag: String) {
            // Waits for the fragment first; the casts then require a DialogFragment whose dialog
            // is an AlertDialog.
            settle { activity.supportFragmentManager.findFragmentByTag(tag) != null }
            val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }
}
