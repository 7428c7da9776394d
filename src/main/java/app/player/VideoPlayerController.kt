/*
 * Wraps one ExoPlayer built from the model and forwards its state to a VideoPlayerListener. The
 * first READY state reports initialization, shows the controls and starts playback unless autoplay
 * is false. Later READY states, after buffering or seeking, report nothing. The owner drives play,
 * pause and release, and release detaches this listener before freeing the player.
 */
package app.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.cyvofen.android_dependencies.webview.apis.videoplayer.VideoPlayerModel

/**
 * Plays the model's source on an ExoPlayer and reports to the listener: ready (once, with the
 * controls, then autoplay), playing state, end and errors.
 */
class VideoPlayerController(
    context: Context,
    model: VideoPlayerModel,
    private val listener: VideoPlayerListener,
) : Player.Listener {

    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build().also {
        it.addListener(this)
        it.setMediaItem(MediaItem.fromUri(model.source))
        // Only looping == true repeats the item; null or false plays it once.
        it.repeatMode = if (model.looping == true) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        it.prepare()
    }

    /**
     * A missing autoplay value counts as true.
     */
    private val autoplay = model.autoplay != false

    /**
     * Guards the one-time ready work, since READY recurs after each rebuffer or seek.
     */
    private var initialized = false

    val isPlaying: Boolean
        get() = exoPlayer.isPlaying

    fun play() {
        // After the end, playing again starts from the beginning.
        if (exoPlayer.playbackState == Player.STATE_ENDED) exoPlayer.seekTo(0)
        exoPlayer.play()
    }

    fun pause() {
        exoPlayer.pause()
    }

    fun release() {
        exoPlayer.removeListener(this)
        exoPlayer.release()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> if (!initialized) {
                initialized = true
                listener.onInitialized()
                listener.showControls()
                // Autoplay starts once the source is ready, after the dialog's own resume.
                if (autoplay) exoPlayer.play()
            }
            Player.STATE_ENDED -> listener.onCompleted()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        listener.onIsPlayingChanged(isPlaying)
    }

    override fun onPlayerError(error: PlaybackException) {
        // A null message falls back to the code name; errData is the cause's text, or null without
        // a cause.
        listener.onError(error.errorCodeName, error.message ?: error.errorCodeName, error.cause?.toString())
    }
}
