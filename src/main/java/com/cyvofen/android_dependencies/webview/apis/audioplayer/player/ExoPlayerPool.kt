/*
 * Pools ExoPlayer instances: acquire returns an idle player or builds one; recycle clears a
 * player's media, queues it as idle and starts a 20-second timer that releases it unless acquire
 * reclaims it first. releaseAll cancels timers and releases idle players only, not ones currently
 * handed out.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import app.serialization.Logger
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExoPlayerPool(
    private val context: Context
): CoroutineScope {

    companion object {
        const val TAG = "Tag_AudioPlayerCache"

        /**
         * Uses media-usage music attributes; passing false means the player does not handle audio
         * focus itself.
         */
        fun createPlayer(context: Context): ExoPlayer {
            return ExoPlayer.Builder(context)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(), /* handleAudioFocus = */ false)
                .build()
        }
    }

    /**
     * Timers launched here run on the main dispatcher, so delayed releases happen on the main
     * thread.
     */
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val idlePlayers = ConcurrentLinkedQueue<ExoPlayer>()

    private val releaseJobs = hashMapOf<ExoPlayer, Job>()

    fun acquire(): ExoPlayer {
        var player = idlePlayers.poll()
        // Cancelling the timer keeps it from releasing a player the caller now holds.
        player?.cancelReleaseJob()
        player?.let {
            Logger.debug(TAG,"reuse player: $it")
        }
        if (player == null) {
            player = createPlayer(context)
            Logger.debug(TAG,"create new: $player")
        }
        return player
    }

    private fun ExoPlayer.cancelReleaseJob() {
        releaseJobs.remove(this)?.cancel()
    }

    fun releaseAll() {
        // Timers are cancelled first so none fires later on a player released below.
        releaseJobs.forEach { (_, job) ->
            job.cancel()
        }
        releaseJobs.clear()

        idlePlayers.forEach {
            it.release()
        }
        idlePlayers.clear()
    }

    fun recycle(player: ExoPlayer) {
        // Clearing media lets the next acquirer start with an empty playlist.
        player.clearMediaItems()
        scheduleRelease(player)
    }

    private fun scheduleRelease(player: ExoPlayer) {
        // Drops any pending timer and queue entry so a player recycled twice gets one 20-second
        // countdown, not an earlier one releasing it sooner, and is handed out once.
        player.cancelReleaseJob()
        idlePlayers.remove(player)
        idlePlayers.add(player)
        val job = launch {
            // 20 秒后销毁
            delay(1000 * 20)
            try {
                Logger.debug(TAG,"release player: $player")
                // Removing it from the queue as well stops acquire from handing out a released
                // player.
                idlePlayers.remove(player)
                releaseJobs.remove(player)
                player.release()
            } catch (e: Exception) {
                Logger.warn(TAG,e.toString())
            }
        }
        releaseJobs[player] = job
    }
}
