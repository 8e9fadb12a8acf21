/*
 * Robolectric tests that open a video from a feed and drive VideoActivity's player through its
 * controls, its list of upcoming videos and its auto-advance. The play helper waits for a title,
 * clicks it and builds VideoActivity from the intent that click started, registering the screen
 * with the rule. One test starts from FlipboardTvActivity and checks the TV controls. The other
 * starts from SectionActivity, routes the Rx computation scheduler to a TestScheduler so the
 * countdown to the next video moves only when the test advances it, and relies on the @After reset
 * so that override reaches no other test.
 */
package flipboard.activities

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import flipboard.activities.LaunchActivityTest.Companion.settle
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/** A video tapped in a feed plays on the video screen's player, under the TV controls in a TV section and under VideoControlsView elsewhere. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // room for the list under the player
class VideoActivityTest {
    @get:Rule val app = StandInApp()
    /**
     * Time on this scheduler moves only through advanceTimeBy, and it affects the activity only in
     * the test that installs it as the computation scheduler.
     */
    private val clock = TestScheduler()

    /**
     * Undoes setComputationSchedulerHandler so that later tests run with the default schedulers.
     */
    @After fun resetRx() = RxJavaPlugins.reset()

    /**
     * settle polls until the title's view exists, because the feed loads asynchronously;
     * nextStartedActivity takes the intent recorded by the click, so each play call matches
     * exactly one click.
     */
    private fun play(from: FlipboardActivity, title: String): VideoActivity {
        settle { find(from.window.decorView, title) != null }
        find(from.window.decorView, title)!!.performClick()
        return Robolectric.buildActivity(VideoActivity::class.java, shadowOf(from).nextStartedActivity).also(app.screens::add).setup().get()
    }

    /**
     * Texts of the rows under the player; the first row is the current video and the rest are the
     * ones to come.
     */
    private fun list(video: VideoActivity) = texts(video.findViewById<RecyclerView>(R.id.video_list))

    @Test
    fun aTvVideoPlaysPausesAndAdvancesUnderTheTvControls() {
        // The start intent is recorded on the application's shadow, and the next line builds the
        // TV home from it.
        FlipboardTvActivity.start(RuntimeEnvironment.getApplication())
        val home = Robolectric.buildActivity(FlipboardTvActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
            .also(app.screens::add).setup().get()
        val video = play(home, "The day in five minutes")
        val player = video.player
        assertEquals(0, player.currentMediaItemIndex)
        assertTrue(player.playWhenReady)
        assertEquals("The day in five minutes", list(video).first()) // the current video's info, then those to come
        assertTrue(list(video).containsAll(listOf("How a bridge is lifted", "Bakers before dawn")))

        val controls = video.findViewById<View>(R.id.video_controls_container) // the player view keeps unused controls of its own
        assertEquals("How a bridge is lifted", controls.findViewById<TextView>(R.id.auto_next_video_title).text.toString()) // the next video's preview
        controls.findViewById<View>(R.id.exo_pause).performClick()
        assertFalse(player.playWhenReady)
        controls.findViewById<View>(R.id.exo_play).performClick()
        assertTrue(player.playWhenReady)

        video.findViewById<View>(R.id.next_button).performClick()
        // Runs the work posted by the click so that the player has moved to the next item before
        // the index is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(1, player.currentMediaItemIndex)
        // drop(1) skips the current video's row, so this checks that the video now playing is no
        // longer listed as upcoming.
        assertFalse("How a bridge is lifted" in list(video).drop(1))
        find(video.findViewById(R.id.video_list), "Bakers before dawn")!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, player.currentMediaItemIndex)
        assertEquals("Bakers before dawn", list(video).first())
        assertTrue("No more videos" in list(video))

        video.findViewById<View>(R.id.fullscreen_button).performClick()
        assertFalse(video.findViewById<View>(R.id.video_list).isShown)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, video.requestedOrientation)
    }

    @Test
    fun aVideoElsewherePlaysPausesSeeksAndCountsDownToTheNext() {
        // From here on, computation-scheduler timers used by the app run on clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val feed = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(),
            "flipboard/topic/travel", "test", null, null, false, null)).setup().also { app.screens += it }.get()
        val video = play(feed, "Walking the old harbour wall")
        val player = video.player
        video.findViewById<View>(R.id.video_controls_play_button).performClick()
        assertFalse(player.playWhenReady)
        video.findViewById<View>(R.id.video_controls_play_button).performClick()
        assertTrue(player.playWhenReady)

        val seekBar = video.findViewById<SeekBar>(R.id.video_controls_seek_bar)
        // Mimics a user drag in the order the listener expects: start tracking, set the progress,
        // report it as user-made, stop tracking.
        fun seek(progress: Int) = shadowOf(seekBar).onSeekBarChangeListener.run {
            onStartTrackingTouch(seekBar)
            seekBar.progress = progress
            onProgressChanged(seekBar, progress, true)
            onStopTrackingTouch(seekBar)
        }
        seek(250)
        // Progress 250 of the bar's 1000 steps on a 90 s video gives 90000 × 250 / 1000 = 22500
        // ms.
        assertEquals(22_500, player.currentPosition)

        seek(1000) // the end of the 90 s video: the controls, shown again by a tap, count down to the next one
        // Four seconds passes the 3 s hide delay, so the tap below shows the controls again
        // instead of toggling them off.
        shadowOf(video.mainLooper).idleFor(Duration.ofSeconds(4)) // the controls hide after 3 s
        video.findViewById<View>(R.id.video_player).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Next video in 5", video.findViewById<TextView>(R.id.video_controls_auto_next_count_down).text.toString())
        assertEquals("Canal boats in spring", video.findViewById<TextView>(R.id.video_controls_auto_next_title).text.toString())
        // Six seconds on the TestScheduler carry the countdown past its 5 s, so playback moves to
        // the next item.
        clock.advanceTimeBy(6, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        assertEquals(1, player.currentMediaItemIndex)
        assertFalse("Canal boats in spring" in list(video).drop(1))
    }
}
