/*
 * Adapts a pooled Media3 ExoPlayer to the AudioPlayer interface and relays its events to a Roar
 * object. The player is taken from a shared pool on first use, with this wrapper attached as its
 * listener. prepare suspends until the player is ready or a timeout expires. While playing, a
 * main-thread ticker reports progress, and release returns the player to the pool.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer.player

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.cyvofen.android_dependencies.webview.apis.audioplayer.InitRoarerErrorDetail

import app.lifecycle.AppContextHolder

import kotlin.coroutines.resume

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

import player.Roar

import audioplayer.AudioPlayer

class ExoPlayerWrapper(context: Context, private val roar: Roar) : AudioPlayer, Player.Listener {

    companion object {
        // 每 150ms 触发一次 onProgress
        const val PROGRESS_INTERVAL_MS = 150L

        @SuppressLint("StaticFieldLeak")
        val pool = ExoPlayerPool(AppContextHolder.context)
    }

    /**
     * Lazy, so the first member that touches the player takes it from the pool, even if that
     * member is release.
     */
    private val player by lazy {
        createPlayer()
    }

    private var currentItem: MediaItem? = null

    private fun createPlayer(): ExoPlayer {
        return pool.acquire().apply {
            // Removing first keeps this wrapper registered only once, even when the pooled
            // instance still holds it.
            removeListener(this@ExoPlayerWrapper)
            addListener(this@ExoPlayerWrapper)
        }
    }

    /**
     * Reposts itself every PROGRESS_INTERVAL_MS for as long as it stays scheduled. Only
     * onIsPlayingChanged and release cancel it, and it reports progress only while the player is
     * playing.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            if (player.isPlaying) {
                roar.onProgress()
            }
            AppContextHolder.mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    override fun setLooping(loop: Boolean) {
    }

    override fun seekTo(position: Int) {
        val msec = position.toLong()
        player.seekTo(msec)
        // Reports progress right away, so the new position shows up before the next tick.
        roar.onProgress()
    }

    override fun isLive(): Boolean {
        return player.isCurrentMediaItemLive
    }

    override suspend fun prepare(uri: Uri, timeoutMs: Long): Boolean {
        val mediaItem = MediaItem.fromUri(uri)
        player.setMediaItem(mediaItem)
        // Stops the player from starting on its own once it reaches READY; playback waits for an
        // explicit play().
        player.playWhenReady = false
        currentItem = mediaItem

        try {
            // If timeoutMs is 5000 and READY never arrives, withTimeout cancels the wait and
            // ofTimeout is thrown. Any other failure throws ofLoadError.
            return withTimeout(timeoutMs) {
                waitUntilReady()
                roar.onPrepared()
                return@withTimeout true
            }
        } catch (e: Exception) {
            // 超时与其它失败分别抛出不同的错误
            if (e is TimeoutCancellationException) {
                throw InitRoarerErrorDetail.ofTimeout()
            } else {
                throw InitRoarerErrorDetail.ofLoadError()
            }
        }
    }

    override fun getPlaybackRate(): Double {
        return player.playbackParameters.speed.toDouble()
    }

    override fun setPlaybackVolume(volume: Double) {
        player.volume = volume.toFloat()
    }

    override fun setPlaybackRate(rate: Double) {
        player.playbackParameters = player.playbackParameters.withSpeed(rate.toFloat())
    }

    override val currentPosition: Int get() {
        return player.currentPosition.toInt()
    }

    override val duration: Int get() {
        // Live streams and unknown durations (TIME_UNSET) both report 0.
        if (player.isCurrentMediaItemLive) return 0
        val msec = player.duration
        return if (msec == androidx.media3.common.C.TIME_UNSET) {
            0
        } else {
            msec.toInt()
        }
    }

    override val volume: Double get() {
        return player.volume.toDouble()
    }

    /**
     * Uses a one-shot listener that resumes once on READY and then removes itself. If the wait is
     * cancelled, for example by the timeout, it is removed as well.
     */
    private suspend fun waitUntilReady() = suspendCancellableCoroutine<Boolean> {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    player.removeListener(this)
                    it.resume(true)
                }
            }
        }
        player.addListener(listener)
        it.invokeOnCancellation { player.removeListener(listener) }
        // Called after the listener is added, so a READY change that follows prepare() cannot be
        // missed.
        player.prepare()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Cancelling first leaves at most one ticker pending. When playing, the ticker restarts at
        // once.
        AppContextHolder.mainHandler.removeCallbacks(progressTicker)
        if (isPlaying) {
            AppContextHolder.mainHandler.post(progressTicker)
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            player.pause()
            // When Roar loops, the position is left at the end rather than rewound to 0.
            if (!roar.loop) {
                player.seekTo(0)
            }
            roar.onEnded()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // 设置源失败时的错误码为 3003
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
            // 回调错误时，把当前的 url 也发出去
            roar.onError("failed to set source. url: ${currentItem?.localConfiguration?.uri}", error.toString(), null)
        } else {
            roar.onError(error.toString(), null, null)
        }
    }

    override fun pause() {
        player.pause()
    }

    override fun play() {
        player.play()
    }

    override fun release() {
        AppContextHolder.mainHandler.removeCallbacks(progressTicker)
        // Playback is stopped, and this wrapper stops listening, before the player goes back to
        // the shared pool.
        player.stop()  // 释放时，停止播放
        player.removeListener(this)
        pool.recycle(player)
        // Clearing the item means later error messages carry no stale URL.
        currentItem = null
    }

    override fun stop() {
        // Unlike release, this keeps both the player and its media item, so play() restarts from
        // the beginning.
        player.pause()
        player.seekTo(0)
    }
}
