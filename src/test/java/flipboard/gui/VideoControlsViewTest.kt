package flipboard.gui

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.res.R
import flipboard.activities.StandInApp
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The video controls (VideoControlsView, and TvPlayerControlView over ExoPlayer's controls) driving a player through the controllers they name. */
@RunWith(RobolectricTestRunner::class)
class VideoControlsViewTest {
    @get:Rule val app = StandInApp(signedIn = false)
    private val clock = TestScheduler()

    /** A playlist player: three videos of 90 s, the position moved only by seeking. */
    private open class Player : VideoControlsView.MediaPlayerController {
        val videos = (1..3).map { FeedItem().apply { id = "v-$it"; title = "Video $it"; duration = 90 } }
        var index = 0
        var playing = false
        var position = 0
        var fullscreen = false
        override fun start() { playing = true }
        override fun pause() { playing = false }
        override fun seekTo(position: Int) { this.position = position }
        override fun resetPlayback() {}
        override fun getDuration() = 90_000
        override fun getCurrentPosition() = position
        override fun getBufferPercentage() = 100
        override fun isPlaying() = playing
        override fun isFullscreen() = fullscreen
        override fun enterFullscreen() { fullscreen = true }
        override fun exitFullscreen() { fullscreen = false }
        override fun getCurrentItem(): FeedItem? = videos[index]
        override fun hasNext() = index < videos.size - 1
        override fun hasPrevious() = index > 0
        override fun hasPlaylist() = true
        override fun next() { index++; position = 0 }
        override fun previous() { index--; position = 0 }
    }

    private fun controls(player: Player) = VideoControlsView(RuntimeEnvironment.getApplication(), player).apply { setupListeners(); show() }

    @After fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun playPauseSeekAndNextReachThePlayer() {
        val player = Player()
        val controls = controls(player)
        controls.findViewById<View>(R.id.video_controls_play_button).performClick()
        assertTrue(player.playing)
        controls.findViewById<View>(R.id.video_controls_play_button).performClick()
        assertFalse(player.playing)

        val seekBar = controls.findViewById<SeekBar>(R.id.video_controls_seek_bar)
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = 250
        listener.onProgressChanged(seekBar, 250, true)
        listener.onStopTrackingTouch(seekBar)
        assertEquals(22_500, player.position)

        controls.findViewById<View>(R.id.video_controls_next_button).performClick()
        assertEquals(1, player.index)
        controls.show()
        controls.findViewById<View>(R.id.video_controls_previous_button).performClick()
        assertEquals(0, player.index)
    }

    @Test
    fun atTheEndTheCountdownAdvancesToTheNextVideo() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val player = Player().apply { position = 90_000 }
        val controls = controls(player)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, controls.findViewById<View>(R.id.video_controls_auto_next_group).visibility)
        assertEquals("Next video in 5", controls.findViewById<TextView>(R.id.video_controls_auto_next_count_down).text.toString())

        clock.advanceTimeBy(6, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        assertEquals(1, player.index)
    }

    @Test
    fun theTvControlsFullscreenButtonTogglesFullscreenNotPlayback() {
        val player = Player()
        val tv = object : TvPlayerControlView.PlaybackController {
            val started = mutableListOf<PlaybackStartMethodData>()
            override fun hasNext() = player.hasNext()
            override fun hasPrevious() = player.hasPrevious()
            override fun hasPlaylist() = true
            override fun playPrevious(method: PlaybackStartMethodData) { started += method; player.previous() }
            override fun playNext(method: PlaybackStartMethodData) { started += method; player.next() }
            override fun play() = player.start()
            override fun pause() = player.pause()
            override fun isPlaying() = player.playing
            override fun getDuration() = player.getDuration().toLong()
            override fun getCurrentPosition() = player.position.toLong()
            override fun getCurrentItem() = player.getCurrentItem()
            override fun isFullscreen() = player.fullscreen
            override fun enterFullscreen() = player.enterFullscreen()
            override fun exitFullscreen() = player.exitFullscreen()
        }
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.controller_layout_id, "@layout/tv_player_control_view").build()
        val view = TvPlayerControlView(RuntimeEnvironment.getApplication(), attrs).apply { mediaPlayerController = tv; show() }

        view.findViewById<View>(R.id.fullscreen_button).performClick()
        assertTrue(player.fullscreen)
        assertFalse(player.playing)

        view.findViewById<View>(R.id.next_button).performClick()
        assertEquals(listOf(PlaybackStartMethodData.manual_next), tv.started)
        assertEquals(1, player.index)
    }
}
