/*
 * Wraps one AudioPlayer, chosen by lowLatency, and turns its calls and reports into the page
 * callbacks. Control methods call the player, update isPlaying and fire onPlay, onPause, onStop,
 * onSeek or onRate. The player reports back through onPrepared, onProgress, onEnded and onError.
 * isPlaying follows these calls and reports rather than querying the player.
 */
package player

import android.content.Context
import android.net.Uri
import app.lifecycle.AppContextHolder
import audioplayer.AudioPlayer
import com.cyvofen.android_dependencies.webview.apis.audioplayer.player.ExoPlayerWrapper
import com.cyvofen.android_dependencies.webview.apis.audioplayer.player.SoundPoolPlayer
import java.util.concurrent.atomic.AtomicInteger

/**
 * One sound of the page (a "roar"), known by the page's taskId and by its own id. The callbacks
 * tell the page what the player did.
 */
class Roar(context: Context, val url: String, val taskId: String, lowLatency: Boolean?) {

    /**
     * Ids come from one AtomicInteger shared by all roars, so they start at 1 and stay unique
     * across threads.
     */
    val id: Int = nextId.incrementAndGet()

    /**
     * Only lowLatency == true picks SoundPoolPlayer; null or false picks ExoPlayerWrapper.
     */
    private val player: AudioPlayer =
        if (lowLatency == true) SoundPoolPlayer(context, this) else ExoPlayerWrapper(context, this)

    var onLoad: ((Roar) -> Unit)? = null
    var onPlay: ((Roar) -> Unit)? = null
    var onPause: ((Roar) -> Unit)? = null
    var onStop: ((Roar) -> Unit)? = null
    var onSeek: ((Roar) -> Unit)? = null
    var onRate: ((Roar) -> Unit)? = null
    var onEnd: ((Roar) -> Unit)? = null
    var onPositionChange: ((Roar) -> Unit)? = null
    var onLoadError: ((roar: Roar?, error: Any?, stack: String?, taskId: String?) -> Unit)? = null
    var onPlayError: ((roar: Roar?, error: Any?, stack: String?, taskId: String?) -> Unit)? = null

    var isPlaying: Boolean = false
        private set

    /**
     * The value is kept here as well, because onEnded reads it to decide whether to restart.
     */
    var loop: Boolean = false
        set(value) {
            field = value
            player.setLooping(value)
        }

    var rate: Double
        get() = player.getPlaybackRate()
        set(value) {
            player.setPlaybackRate(value)
            onRate?.invoke(this)
        }

    val volume: Double get() = player.volume
    val duration: Int get() = player.duration
    val currentPosition: Int get() = player.currentPosition

    /**
     * @throws com.cyvofen.android_dependencies.webview.apis.audioplayer.InitRoarerErrorDetail
     */
    suspend fun prepare(uri: Uri, timeoutMs: Long = AppContextHolder.appConfig?.cdnTimeoutMillisecond?.toLong() ?: DEFAULT_TIMEOUT_MS) {
        // Without an explicit timeout, the configured cdnTimeoutMillisecond is used, or 3000 ms
        // when no config is loaded. A config of 2000 therefore waits 2000 ms.
        player.prepare(uri, timeoutMs)
    }

    fun play() {
        player.play()
        isPlaying = true
        onPlay?.invoke(this)
    }

    fun pause() {
        player.pause()
        isPlaying = false
        onPause?.invoke(this)
    }

    fun stop() {
        player.stop()
        isPlaying = false
        onStop?.invoke(this)
    }

    fun seekTo(position: Int) {
        player.seekTo(position)
        onSeek?.invoke(this)
    }

    fun setVolume(volume: Double) {
        player.setPlaybackVolume(volume)
    }

    fun release() {
        isPlaying = false
        player.release()
    }

    /** The player has loaded the source. */
    fun onPrepared() {
        onLoad?.invoke(this)
    }

    /** The position moved while playing. */
    fun onProgress() {
        onPositionChange?.invoke(this)
    }

    /** The player reached the end; a looping roar plays again from the start. */
    fun onEnded() {
        // A looping roar restarts itself and stays playing; onEnd still fires on every pass.
        if (loop) {
            player.seekTo(0)
            player.play()
        } else {
            isPlaying = false
        }
        onEnd?.invoke(this)
    }

    fun onError(message: String, detail: String?, stack: String?) {
        isPlaying = false
        // The detail is joined after a space, so message "load failed" with detail "404" gives
        // "load failed 404".
        onPlayError?.invoke(this, if (detail == null) message else "$message $detail", stack, taskId)
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 3000L
        private val nextId = AtomicInteger(0)
    }
}
