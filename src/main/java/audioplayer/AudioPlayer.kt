/*
 * Roar forwards its playback calls to this interface and reads volume, duration and position back
 * through it.
 */
package audioplayer

import android.net.Uri

/**
 * A player behind a Roar: SoundPoolPlayer for low latency, else ExoPlayerWrapper. Times are in
 * milliseconds.
 */
interface AudioPlayer {
    val volume: Double
    val duration: Int
    val currentPosition: Int

    /**
     * @throws com.cyvofen.android_dependencies.webview.apis.audioplayer.InitRoarerErrorDetail
     */
    suspend fun prepare(uri: Uri, timeoutMs: Long): Boolean

    fun play()
    fun pause()
    fun stop()
    fun release()
    fun seekTo(position: Int)
    fun setPlaybackVolume(volume: Double)
    fun setLooping(loop: Boolean)
    fun setPlaybackRate(rate: Double)
    fun getPlaybackRate(): Double

    /**
     * These defaults describe a seekable, non-live source; a player overrides them when that does
     * not hold.
     */
    fun canSeek(): Boolean = true

    fun isLive(): Boolean = false
}
