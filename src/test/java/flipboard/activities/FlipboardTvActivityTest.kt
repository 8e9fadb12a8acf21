/*
 * Exercises the TV screens reached from search. tvHome submits the query TV, taps the TV result
 * and builds FlipboardTvActivity from the started intent. From the home, the channels button leads
 * to FlipboardTvTocActivity and the local button to FlipboardLocalTvActivity. Every built screen
 * is handed to app.screens. The local TV test checks that a chosen station is stored in
 * FlipboardPrefs under flipboard_tv_local_location and preselected by the next local screen.
 */
package flipboard.activities

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import flipboard.gui.search.SearchPhoneActivity
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.Section
import flipboard.tv.FlipboardTvTocActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The TV home, its table of contents and local TV, against the stand-in server's video sections. */
@RunWith(RobolectricTestRunner::class)
class FlipboardTvActivityTest {
    @get:Rule val app = StandInApp()

    /** The TV home, opened from the search result for the TV section. */
    private fun tvHome(): FlipboardTvActivity {
        val search = Robolectric.buildActivity(SearchPhoneActivity::class.java).also(app.screens::add).setup().get()
        // IME_ACTION_SEARCH submits the query as the keyboard's search key would.
        search.findViewById<EditText>(R.id.search_field).apply { setText("TV"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // The search is confined to search_pager, so the query typed into the search field itself
        // cannot match.
        settle { find(search.findViewById(R.id.search_pager), "TV") != null }
        find(search.findViewById(R.id.search_pager), "TV")!!.performClick()
        val intent = shadowOf(search).nextStartedActivity
        assertEquals(FlipboardTvActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(FlipboardTvActivity::class.java, intent).also(app.screens::add).setup().get()
    }

    /**
     * Uses the latest intent started from [from], so call it right after the click that opens
     * local TV.
     */
    private fun localTv(from: FlipboardActivity): FlipboardLocalTvActivity =
        Robolectric.buildActivity(FlipboardLocalTvActivity::class.java, shadowOf(from).nextStartedActivity).also(app.screens::add).setup().get()

    @Test
    fun theTvHomeShowsTheVideosOfTheTvSection() {
        val activity = tvHome()
        settle { "How a bridge is lifted" in texts(activity.window.decorView) }
        assertTrue("The day in five minutes" in texts(activity.window.decorView))
    }

    @Test
    fun theChannelsButtonOpensTheTableOfContentsWhoseSectionsOpen() {
        // The local section is followed before the home opens, so the table of contents already
        // lists it as its first entry.
        FlipboardManager.instance.user.followSection(Section("flipboard/tv/local/river-town", null, "River Town", "flipboard", null, false))
        val home = tvHome()
        home.findViewById<View>(R.id.flipboard_tv_channels_button).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals("flipboard_tv_home", intent.getStringExtra("extra_nav_from"))
        val toc = Robolectric.buildActivity(FlipboardTvTocActivity::class.java, intent).also(app.screens::add).setup().get()
        val list = toc.findViewById<ListView>(R.id.toc_list)
        assertEquals("River Town", list.adapter.getItem(0))
        // The click reaches the list's item listener at position 0. The table then starts
        // SectionActivity and finishes itself.
        list.performItemClick(null, 0, 0)
        assertEquals(SectionActivity::class.java.name, shadowOf(toc).nextStartedActivity.component?.className)
        assertTrue(toc.isFinishing)
    }

    @Test
    fun localTvShowsTheNearestStationAndRemembersAnotherOne() {
        val home = tvHome()
        home.findViewById<View>(R.id.flipboard_tv_local_button).performClick()
        val first = localTv(home)
        val spinner = first.findViewById<Spinner>(R.id.local_tv_spinner)
        // Waits for both the station adapter and the preselected station's story.
        settle { spinner.adapter != null && "Flood walls finished" in texts(first.window.decorView) }
        layOut(first)
        assertEquals(listOf("Harbour City", "River Town"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // The second station is preselected.
        assertEquals(1, spinner.selectedItemPosition)

        // With animate false the selection changes at once, but the listener hears of it only on a
        // layout pass, hence the idle below.
        spinner.setSelection(0, false)
        shadowOf(first.mainLooper).idleFor(java.time.Duration.ofMillis(100))
        // The preference is written asynchronously, so the test polls until it is set before
        // reading it.
        settle { FlipboardPrefs.getPreferences().getString("flipboard_tv_local_location", null) != null }
        assertEquals("flipboard/tv/local/harbour-city", FlipboardPrefs.getPreferences().getString("flipboard_tv_local_location", null))
        // Changing station started a new local screen, built here from the first screen's started
        // intent.
        val second = localTv(first)
        settle { "Ferry timetable changes" in texts(second.window.decorView) }
        shadowOf(second.mainLooper).idleFor(java.time.Duration.ofMillis(400)) // the new screen closes the others after 300 ms
        // The new screen preselects the stored station at position 0.
        assertEquals(0, second.findViewById<Spinner>(R.id.local_tv_spinner).selectedItemPosition)
        assertTrue(first.isFinishing)
    }

    /** Lays the screen out, as a frame would: a spinner tells its listener of a new selection then. */
    private fun layOut(activity: FlipboardActivity) {
        // 100 ms of looper time lets the posted layout pass run; a non-null selectedView shows it
        // has.
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofMillis(100))
        assertTrue(activity.findViewById<Spinner>(R.id.local_tv_spinner).selectedView != null)
    }
}
