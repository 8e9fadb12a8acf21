/*
 * Plays a section's natively playable videos as one ExoPlayer playlist and lists the videos after
 * the current one beside it. onCreate builds the playlist from the section's items and starts at
 * the video the intent names. It also adds a player listener that rebuilds the list on each change
 * of video and shows the controls when a video ends. One set of controls is created, TV or
 * standard, chosen by the section's id; both controller classes forward their calls to the same
 * player and the same fullscreen flag. The player lives from its first use in onCreate until
 * release in onDestroy.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.CurrentVideoInfoMessage
import app.account.HeaderItem
import app.account.NoMoreVideosItem
import app.account.VideoListAdapter
import app.account.VideoListItem
import app.ads.SectionActionHandler
import app.ads.VideoSourceManager
import app.res.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.gui.TvPlayerControlView
import flipboard.gui.VideoControlsView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData

/**
 * Plays the videos of a section on ExoPlayer, from the one opened on, with the videos still to come
 * listed below: a TV section's under the TV controls, any other's under [VideoControlsView]. Each
 * video stops at its end, where the controls offer the next one.
 */
class VideoActivity : FlipboardActivity() {
    /**
     * Built on first use, which is the pauseAtEndOfMediaItems line in onCreate, and released in
     * onDestroy, so nothing may touch it after that.
     */
    val player: ExoPlayer by lazy { ExoPlayer.Builder(this).build() }
    private val playerView: PlayerView by bindView(R.id.video_player)
    private val controlsContainer: FrameLayout by bindView(R.id.video_controls_container)
    private val list: RecyclerView by bindView(R.id.video_list)
    private lateinit var section: Section
    private lateinit var videos: List<VideoUrlItem<FeedItem>>
    private lateinit var adapter: VideoListAdapter
    private var tvControls: TvPlayerControlView? = null
    private var controls: VideoControlsView? = null
    private var fullscreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        section = FlipboardManager.instance.user.getSectionById(intent.getStringExtra(EXTRA_SECTION_ID).orEmpty())
        // Keeps only items that map to a VideoUrlItem and pass isPlayable, the same check
        // ItemOpener makes before opening this screen. The indices of this list are the player's
        // media item indices, which showList, currentItem, nextItem and the list's tap handler all
        // rely on.
        videos = section.items.mapNotNull { it.toValidItem() as? VideoUrlItem<FeedItem> }.filter { isPlayable(it) }
        // Makes the player pause at the end of each video instead of moving on. The pause arrives
        // as a play-when-ready change with reason END_OF_MEDIA_ITEM, which the listener below
        // turns into showing the controls.
        player.pauseAtEndOfMediaItems = true
        // One media item per video: the H.264 URL when the item has one, else its video URL. The
        // start index is the first video whose id matches the intent's item id. When none does,
        // indexOfFirst gives -1 and coerceAtLeast turns it into 0, the first video. For ids a, b,
        // c and an item id b, playback starts at index 1, position 0.
        player.setMediaItems(videos.map { MediaItem.fromUri(it.legacyItem.h264URL ?: it.videoUrl) },
            videos.indexOfFirst { it.id == intent.getStringExtra(EXTRA_ITEM_ID) }.coerceAtLeast(0), 0)
        player.prepare()
        player.play()
        playerView.player = player
        // A tapped row seeks to the start of that video's index in videos and calls play, since
        // the player may be paused at the end of the previous video.
        adapter = VideoListAdapter(SectionActionHandler(this, null, section, null, null, null, list, null, NAV_FROM, null)) {
            player.seekTo(videos.indexOf(it), 0)
            player.play()
        }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        player.addListener(object : Player.Listener {
            // Every change of current video, whether from a seek in the list or from the controls,
            // rebuilds the list so that it starts at the new current one.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = showList()

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) showControls()
            }
        })
        // Fills the list once for the start index; later rebuilds come from the transition
        // callback.
        showList()
        // Sections whose remote id starts with the TV prefix get TvPlayerControlView, and all
        // others get VideoControlsView. Only one of tvControls and controls is ever set, which is
        // why later calls use ?. on both.
        if (section.remoteId.startsWith(TV_SECTIONS)) {
            // Inflated without attaching to the container, then added to it explicitly once its
            // player and controller are set.
            tvControls = (layoutInflater.inflate(R.layout.video_tv_controls, controlsContainer, false) as TvPlayerControlView).also {
                it.player = player
                it.mediaPlayerController = TvController()
                controlsContainer.addView(it)
            }
        } else {
            controls = VideoControlsView(this, Controller()).also {
                controlsContainer.addView(it)
                it.setupListeners()
            }
        }
        showControls()
        // A tap on the video toggles whichever controls exist.
        playerView.setOnClickListener {
            tvControls?.run { if (isVisible) hide() else show() }
            controls?.run { if (isControlsVisible()) hideControls() else show() }
        }
    }

    private fun showControls() {
        tvControls?.show()
        controls?.show()
    }

    override fun onPause() {
        // Pauses when the screen leaves the foreground; nothing here resumes it, so playback
        // restarts from the controls.
        player.pause()
        super.onPause()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    override fun getScreenName() = NAV_FROM

    /**
     * Builds the list from the current index: an info row for the current video, a header with the
     * section title, every later video, then an end row. With five videos and index 2, that is
     * info for video 2, the header, videos 3 and 4, and the end row. Earlier videos are not
     * listed. With no videos, getOrNull yields null and only the header and end row remain.
     */
    private fun showList() {
        val index = player.currentMediaItemIndex
        adapter.items = listOfNotNull(videos.getOrNull(index)?.let { CurrentVideoInfoMessage(it) }, HeaderItem(section.title.orEmpty())) +
            videos.drop(index + 1).map { VideoListItem(it) } + NoMoreVideosItem()
    }

    /**
     * Null when the player's index falls outside videos.
     */
    private fun currentItem() = videos.getOrNull(player.currentMediaItemIndex)?.legacyItem

    /**
     * On the last video the player reports no next index (C.INDEX_UNSET), so getOrNull returns
     * null.
     */
    private fun nextItem() = videos.getOrNull(player.nextMediaItemIndex)?.legacyItem

    /** The player's duration once it knows it, the item's own until then. */
    private fun duration() = if (player.duration != C.TIME_UNSET) player.duration else (currentItem()?.duration ?: 0) * 1000L

    /**
     * Fullscreen hides the list and locks the screen to landscape, following the sensor; leaving
     * it shows the list and hands orientation back to the system.
     */
    private fun setFullscreen(on: Boolean) {
        fullscreen = on
        list.isVisible = !on
        requestedOrientation = if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Adapts the TV controls to the player. The start-method argument of playPrevious and playNext
     * is not used, and isPlaying reports playWhenReady, so a buffering video counts as playing.
     */
    private inner class TvController : TvPlayerControlView.PlaybackController {
        override fun hasNext() = player.hasNextMediaItem()
        override fun hasPrevious() = player.hasPreviousMediaItem()
        override fun hasPlaylist() = videos.size > 1
        override fun playPrevious(method: PlaybackStartMethodData) = player.seekToPreviousMediaItem()
        override fun playNext(method: PlaybackStartMethodData) = player.seekToNextMediaItem()
        override fun play() = player.play()
        override fun pause() = player.pause()
        override fun isPlaying() = player.playWhenReady
        override fun getDuration() = duration()
        override fun getCurrentPosition() = player.currentPosition
        override fun getCurrentItem() = currentItem()
        override fun getNextItem() = nextItem()
        override fun isFullscreen() = fullscreen
        override fun enterFullscreen() = setFullscreen(true)
        override fun exitFullscreen() = setFullscreen(false)
    }

    /**
     * The same for VideoControlsView, whose interface takes times as Int milliseconds, so the
     * player's Long durations and positions are narrowed with toInt.
     */
    private inner class Controller : VideoControlsView.MediaPlayerController {
        override fun start() = player.play()
        override fun pause() = player.pause()
        /**
         * Seeks within the current video only.
         */
        override fun seekTo(position: Int) = player.seekTo(position.toLong())
        /** A player stopped by an error loads its video again. */
        override fun resetPlayback() {
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
        }
        override fun getDuration() = duration().toInt()
        override fun getCurrentPosition() = player.currentPosition.toInt()
        override fun getBufferPercentage() = player.bufferedPercentage
        override fun isPlaying() = player.playWhenReady
        override fun isFullscreen() = fullscreen
        override fun enterFullscreen() = setFullscreen(true)
        override fun exitFullscreen() = setFullscreen(false)
        override fun getCurrentItem() = currentItem()
        override fun getNextItem() = nextItem()
        override fun hasNext() = player.hasNextMediaItem()
        override fun hasPrevious() = player.hasPreviousMediaItem()
        override fun hasPlaylist() = videos.size > 1
        override fun next() = player.seekToNextMediaItem()
        override fun previous() = player.seekToPreviousMediaItem()
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_ITEM_ID = "extra_item_id"
        private const val NAV_FROM = "video"
        private const val TV_SECTIONS = "flipboard/tv/"

        /** Videos the app plays itself; the others open in the detail screen. */
        @JvmStatic
        fun isPlayable(item: VideoUrlItem<FeedItem>) =
            VideoSourceManager.resolveVideoSource(item.videoUrl, item.legacyItem.service, item.legacyItem.h264URL) == VideoSourceManager.VideoPlayerType.NATIVE

        /**
         * Passes only the section's remote id and the item's id; onCreate looks both up again from
         * them.
         */
        @JvmStatic
        fun open(context: Context, section: Section, item: VideoUrlItem<FeedItem>) {
            context.startActivity(Intent(context, VideoActivity::class.java)
                .putExtra(EXTRA_SECTION_ID, section.remoteId).putExtra(EXTRA_ITEM_ID, item.id))
        }
    }
}
