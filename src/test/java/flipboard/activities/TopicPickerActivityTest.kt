/*
 * Tests of TopicPickerActivity. openPicker builds the picker, forces its list to measure and lay
 * out, and collects the visible TopicTagViews from each row. Each test then taps tags, checks the
 * continue button, and reads what the server stored for the signed-in user through stateOf. One
 * test stops the server first to reach the picker's retry state.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.app.CoreInitializer
import flipboard.gui.TopicTagView
import flipboard.service.FlapEnvironment
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.FlapServer

@RunWith(RobolectricTestRunner::class)
class TopicPickerActivityTest {
    @get:Rule val app = StandInApp()
    /**
     * A getter, so app.server is read on each use. An initialiser would read the lateinit field
     * when the class is constructed, before the rule's before() has set it.
     */
    private val server: FlapServer get() = app.server

    /** Opens the picker and waits for the server's topics to show as tags. */
    private fun openPicker(): Pair<TopicPickerActivity, List<TopicTagView>> {
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.topic_picker_list)
        var tags = emptyList<TopicTagView>()
        settle {
            // A RecyclerView adds child views only once laid out with a size. Measuring and laying
            // out at 1080 by 1920 on each poll lets rows appear as the topics arrive.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            // The list's children are rows. Tags are taken from each row's children, keeping only
            // visible TopicTagViews.
            tags = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<ViewGroup>()
                .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }
                .filterIsInstance<TopicTagView>().filter { it.visibility == View.VISIBLE }
            tags.size >= 5
        }
        // settle stops at five or more; this pins the count to exactly five.
        assertEquals(5, tags.size)
        return picker to tags
    }

    @Test
    fun threePickedTopicsAreSavedToTheUsersState() {
        val (picker, tags) = openPicker()
        tags.take(3).forEach { it.performClick() }
        val continueButton = picker.findViewById<View>(R.id.topic_picker_continue)
        // Three picked topics are enough to enable continue.
        assertTrue(continueButton.isEnabled)

        continueButton.performClick()
        settle { server.stateOf("reader@example.com")?.has("topics") == true }

        val saved = server.stateOf("reader@example.com")!!.getAsJsonArray("topics").map { it.asString }
        assertEquals(3, saved.size)
        // Only two of the three ids are named, so the third saved topic may be any of the others.
        assertTrue(saved.containsAll(listOf("flipboard/topic/science", "flipboard/topic/travel")))
    }

    @Test
    fun withTheServerDownThePickerReportsItAndOffersARetry() {
        // Stopping the server before the picker is built makes its first topic fetch fail.
        server.stop()
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get()

        settle { picker.findViewById<View>(R.id.topic_picker_retry).visibility == View.VISIBLE }
    }

    @Test
    fun fewerThanThreeTopicsCannotGoOn() {
        val (picker, tags) = openPicker()
        tags.take(3).forEach { it.performClick() }
        tags[2].performClick() // a second tap takes the third topic back

        assertFalse(picker.findViewById<View>(R.id.topic_picker_continue).isEnabled)
        // Null from either side of ?. means no topics were saved for the user.
        assertNull(server.stateOf("reader@example.com")?.get("topics"))
    }
}
