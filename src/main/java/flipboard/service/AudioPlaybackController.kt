/*
 * Keeps one MediaPlayer at most: play releases the earlier one through stop before building its
 * own, and stop, also used on completion and error, clears the player and its url together.
 */
package flipboard.service

import android.media.AudioAttributes
import android.media.MediaPlayer
import flipboard.model.AudioItem
import flipboard.toolbox.usage.UsageEvent

/** Plays one audio item at a time, streamed by the platform's media player. */
class AudioPlaybackController {
    private var player: MediaPlayer? = null
    private var playingUrl: String? = null

    /**
     * True from play until stop, including while the stream is still preparing.
     */
    fun isPlaying(item: AudioItem<*>) = player != null && playingUrl == item.sourceUrl

    /** Stops what plays and streams [item]; [section] and [filter] tell where it was started. */
    fun play(item: AudioItem<*>, section: Section, filter: UsageEvent.Filter?) {
        stop()
        playingUrl = item.sourceUrl
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            setDataSource(item.sourceUrl)
            setOnPreparedListener { it.start() }
            setOnCompletionListener { stop() }
            // Returning true marks the error handled, so the completion listener is not called
            // after it.
            setOnErrorListener { _, _, _ -> stop(); true }
            prepareAsync()
        }
    }

    fun stop() {
        player?.release()
        player = null
        playingUrl = null
    }
}
