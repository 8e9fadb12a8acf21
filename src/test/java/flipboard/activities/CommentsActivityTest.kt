/*
 * Drives the comments screen end to end. Each test signs in or stays signed out, opens the
 * cover-stories feed and taps its first story, fires the detail toolbar's commentary action, and
 * builds CommentsActivity from the intent that action started. Assertions read comment bodies from
 * the RecyclerView's attached rows. They also fetch the server's comments endpoint over HTTP to
 * confirm that replies, mentions and votes arrived. Every wait goes through settle, which pumps
 * the main looper until the asynchronous load or post has shown up.
 */
package flipboard.activities

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.IdRes
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.activities.LaunchActivityTest.Companion.signIn
import flipboard.gui.FLMentionEditText
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CommentsActivityTest {
    /**
     * With signedIn = false no test starts with an account, so tests that need one call signIn
     * first and the signed-out test needs no extra step.
     */
    @get:Rule val app = StandInApp(signedIn = false)
    private val screens get() = app.screens

    /** The cover story opened from its feed, then its detail toolbar's Comments entry: the comments screen that opens. */
    private fun open(): CommentsActivity {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "auth/flipboard/coverstories", "test", null, null, false, null)
        val feed = Robolectric.buildActivity(SectionActivity::class.java, intent).also(screens::add).setup().get()
        // The feed loads asynchronously, so the story is searched for after each looper pass. find
        // returns the clickable row around the title, so performClick reaches the row's listener.
        settle { find(feed.window.decorView, "Rivers return to the old town") != null }
        find(feed.window.decorView, "Rivers return to the old town")!!.performClick()
        // A click only records the started intent and Robolectric launches nothing, so each next
        // screen is built by hand from nextStartedActivity.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(feed).nextStartedActivity).also(screens::add).setup().get()
        detail.findViewById<FLToolbar>(IdRes.toolbar).menu.performIdentifierAction(IdRes.menu_open_commentary, 0)
        return Robolectric.buildActivity(CommentsActivity::class.java, shadowOf(detail).nextStartedActivity).also(screens::add).setup().get()
    }

    /**
     * Only attached children are read, so this reflects the rows laid out, not the whole adapter.
     * Rows without a comment_body view, such as a collapsed hidden row, are dropped by mapNotNull.
     */
    private fun texts(list: RecyclerView) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.comment_body)?.text?.toString() }

    @Test
    fun anItemsCommentsLoadAndAReplyAppearsWithTheUserItMentions() {
        signIn()
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.comments_recycler_view)
        settle { texts(list).size == 2 }
        assertEquals(listOf("Good to see the river back.", "It was dry for years."), texts(list))

        // The trailing partial mention makes the field look up matching users, shown in a
        // ListPopupWindow.
        activity.findViewById<FLMentionEditText>(R.id.comments_reply_input).setText("The fish came back too, @wal")
        // This yields null while no popup is showing or its first item is not a SearchResultItem,
        // so settle keeps polling instead of throwing a cast error.
        val offered = { ShadowListPopupWindow.getLatestListPopupWindow()?.takeIf { it.isShowing }?.listView?.adapter?.getItem(0) as? SearchResultItem }
        settle { offered()?.title == "Walt Writer" }
        // Picking the suggestion replaces the partial mention with the user's full title, which
        // the assertion on the last body checks.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0)
        activity.findViewById<View>(R.id.comments_reply_send).performClick()
        settle { texts(list).size == 3 }

        assertEquals("The fish came back too, @Walt Writer", texts(list).last())
        // The stored comment carries userID 1002, so the mention reached the server as a user
        // reference and not only as text.
        assertTrue("\"userID\":\"1002\"" in URL("${app.server.baseUrl}v1/social/comments/1001?oid=cs-1").readText())
    }

    @Test
    fun aVoteReachesTheServerAndCommentsAreDatedWhenWritten() {
        signIn()
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.comments_recycler_view)
        settle { texts(list).size == 2 }
        val comments = { URL("${app.server.baseUrl}v1/social/comments/1001?oid=cs-1").readText() }

        list.getChildAt(0).findViewById<View>(R.id.comment_upvote).performClick()
        // The vote request is asynchronous, so this polls the server until it reports the UP
        // state.
        settle { "\"commentVoteState\":\"UP\"" in comments() }
        activity.findViewById<FLMentionEditText>(R.id.comments_reply_input).setText("The fish came back too.")
        activity.findViewById<View>(R.id.comments_reply_send).performClick()
        settle { texts(list).size == 3 }

        // The two loaded comments show the date they were written, while the reply just sent shows
        // the relative label.
        val dates = (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.comment_timestamp).text.toString() }
        assertEquals(listOf("December 6, 2025", "December 6, 2025", "Just now"), dates)
    }

    @Test
    fun aBlockedAuthorsCommentsStayUnderTheHiddenRowUntilItIsTapped() {
        signIn()
        // blockingFirst waits for the block request to answer, so the comments load already
        // filtered by the blocked author.
        FlipboardManager.instance.flapClient.api.blockUsers(listOf("1002"), "flipboard").blockingFirst()
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.comments_recycler_view)
        // Two children remain: the visible comment and a collapsed row with no comment_body, whose
        // overflowCount reads 1 for the one hidden comment.
        settle { list.childCount == 2 }
        assertEquals(listOf("It was dry for years."), texts(list))
        assertEquals("1", list.getChildAt(1).findViewById<TextView>(R.id.overflowCount).text.toString())

        // Tapping the collapsed row expands it, and the hidden comment returns in its place above
        // the other one.
        list.getChildAt(1).performClick()
        settle { texts(list).size == 2 }
        assertEquals(listOf("Good to see the river back.", "It was dry for years."), texts(list))
    }

    @Test
    fun aSignedOutReaderIsAskedToSignInToReplyOrVote() {
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.comments_recycler_view)
        settle { texts(list).size == 2 }

        activity.findViewById<FLMentionEditText>(R.id.comments_reply_input).setText("Hello")
        activity.findViewById<View>(R.id.comments_reply_send).performClick()
        // nextStartedActivity removes the intent it returns, so the vote check below sees only the
        // intent its own click started.
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)

        list.getChildAt(0).findViewById<View>(R.id.comment_upvote).performClick()
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }
}
