package app.community

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.res.IdRes
import app.res.R
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.StandInApp
import flipboard.gui.FollowButtonTest.Companion.clickPositive
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class CommunityGroupTest {
    @get:Rule val app = StandInApp(signedIn = false)
    private val server: FlapServer get() = app.server
    private val screens get() = app.screens

    private fun group(remoteId: String, title: String) = Section(remoteId, "community", title, "flipboard", null, false).apply { meta.joinTarget = remoteId }

    private fun activity() = Robolectric.buildActivity(HomeCarouselActivity::class.java).also(screens::add).setup().get()

    @Test
    fun joiningAndLeavingAGroupChangeItsMembersOnTheServer() {
        signIn()
        val activity = activity()
        val gardeners = group("flipboard/community/gardeners", "Gardeners")
        val button = JoinButtonController(activity, gardeners, "test").joinButton
        activity.setContentView(button)

        button.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.join_sheet_button).performClick()
        settle { 1001L in server.communityMembers(gardeners.remoteId) && button.text == activity.getString(R.string.joined_group) }
        assertTrue(1001L in server.communityMembers(gardeners.remoteId))
        assertEquals(activity.getString(R.string.joined_group), button.text.toString())

        button.performClick()
        clickPositive(activity, "leave_community_group")
        settle { 1001L !in server.communityMembers(gardeners.remoteId) && button.text == activity.getString(R.string.join_group) }
        assertEquals(listOf(1002L), server.communityMembers(gardeners.remoteId))
        assertEquals(activity.getString(R.string.join_group), button.text.toString())
    }

    @Test
    fun aSignedOutUserIsAskedToSignInBeforeJoining() {
        val activity = activity()
        val button = JoinButtonController(activity, group("flipboard/community/gardeners", "Gardeners"), "test").joinButton
        activity.setContentView(button)

        button.performClick()

        assertEquals(AccountLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun theMembersPageThroughFiftyAtATime() {
        val activity = activity()
        val view = GroupContributorsView(activity, group("flipboard/community/birders", "Birders"))
        activity.setContentView(view.contentView)
        val pager = view.contentView.findViewById<ViewPager>(IdRes.groupContributorsViewPager)
        settle { pager.childCount > 0 && members(pager).adapter!!.itemCount == 50 }
        assertEquals(50, members(pager).adapter!!.itemCount)

        members(pager).scrollToPosition(49)
        settle { members(pager).adapter!!.itemCount == 60 }
        assertEquals(60, members(pager).adapter!!.itemCount)
    }

    /** The first page, the one of all members. */
    private fun members(pager: ViewPager) = pager.getChildAt(0) as RecyclerView
}
