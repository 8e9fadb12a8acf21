/*
 * Opens community groups as section screens and checks the join chip, the sign-in gate and the
 * paged member list against the groups the FlapServer holds. openGroup builds the section screen
 * from the intent a community link starts and waits for its toolbar. chip finds a toolbar chip by
 * its label, and members reads the first page of the contributors pager. Joining and leaving are
 * checked both on the chip's label and on the server's member list.
 */
package app.community

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.res.IdRes
import app.res.R
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.activities.SectionActivity
import flipboard.activities.StandInApp
import flipboard.activities.find
import flipboard.gui.FollowButtonTest.Companion.clickPositive
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.FeedSectionLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.FlapServer

/** A community group's screen, opened from a link to the group as the app opens section links, against the stand-in's groups. */
@RunWith(RobolectricTestRunner::class)
class CommunityGroupTest {
    @get:Rule val app = StandInApp(signedIn = false)
    /**
     * A getter, so each read goes to whatever server the rule holds at that moment.
     */
    private val server: FlapServer get() = app.server

    private fun openGroup(remoteId: String, title: String): SectionActivity {
        val context = RuntimeEnvironment.getApplication()
        // The link is opened against the application context, so the started activity is read from
        // the application's shadow rather than from an activity's.
        SectionLinkOpener.create(FeedSectionLink().apply { remoteid = remoteId; feedType = "community"; this.title = title }).open(context, "test")
        val group = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).also(app.screens::add).setup().get()
        // Waiting for the visible toolbar is what lets chip() and the menu actions find their
        // views.
        settle { group.toolbar.visibility == View.VISIBLE }
        return group
    }

    /**
     * Gives null when no toolbar view has the label, and the tests turn that into a failure with
     * !!.
     */
    private fun chip(group: SectionActivity, label: Int) = find(group.toolbar, group.getString(label)) as TextView?

    @Test
    fun theGroupsChipJoinsAndLeavesItOnTheServer() {
        signIn()
        val group = openGroup("flipboard/community/gardeners", "Gardeners")
        val chip = chip(group, R.string.join_group)!!

        chip.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.join_sheet_button).performClick()
        // Waits until both the member list holds 1001L and the chip reads as joined, so neither
        // check races the request.
        settle { 1001L in server.communityMembers("flipboard/community/gardeners") && chip.text == group.getString(R.string.joined_group) }
        assertTrue(1001L in server.communityMembers("flipboard/community/gardeners"))

        chip.performClick()
        // Leaving asks for confirmation through a dialog, and the positive button confirms it.
        clickPositive(group, "leave_community_group")
        settle { 1001L !in server.communityMembers("flipboard/community/gardeners") && chip.text == group.getString(R.string.join_group) }
        // After leaving, only 1002L remains, so the leave removed just the id the join added and
        // kept the other member.
        assertEquals(listOf(1002L), server.communityMembers("flipboard/community/gardeners"))
    }

    @Test
    fun aSignedOutUserIsAskedToSignInBeforeJoining() {
        val group = openGroup("flipboard/community/gardeners", "Gardeners")

        chip(group, R.string.join_group)!!.performClick()

        // With the rule built signed out, tapping the chip starts the login screen instead of
        // joining.
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(group).nextStartedActivity?.component?.className)
    }

    @Test
    fun theMenuOpensTheMembersFiftyAtATime() {
        val group = openGroup("flipboard/community/birders", "Birders")
        // The toolbar's first menu item is the one used to open the members;
        // performIdentifierAction runs it as a tap would.
        group.toolbar.menu.performIdentifierAction(group.toolbar.menu.getItem(0).itemId, 0)
        val pager = group.findViewById<ViewPager>(IdRes.groupContributorsViewPager)
        // The wait checks childCount first because getChildAt(0) on an empty pager gives null, and
        // members() would then fail its cast.
        settle { pager.childCount > 0 && members(pager).adapter!!.itemCount == 50 }
        assertEquals(50, members(pager).adapter!!.itemCount)

        // Scrolling to the last of the first 50 rows asks for the next page, and the count
        // reaching 60 shows that request added ten rows.
        members(pager).scrollToPosition(49)
        settle { members(pager).adapter!!.itemCount == 60 }
        assertEquals(60, members(pager).adapter!!.itemCount)
    }

    /** The first page, the one of all members. */
    private fun members(pager: ViewPager) = pager.getChildAt(0) as RecyclerView
}
