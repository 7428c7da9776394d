/*
 * Plays audio sources through one process-wide SoundPool as an AudioPlayer for a Roar. prepare
 * turns the Uri into a local file, loads it into the pool on the IO dispatcher under a timeout,
 * and waits until the load-complete listener marks the sample ready. The companion maps each Uri
 * to its sample id and counts the players using each sample, so instances share samples, and
 * release unloads a sample only when its last user goes. Playback calls act on a stream id that
 * play creates and stop clears. Volume and rate are stored so that a later play uses them.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer.player

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import audioplayer.AudioPlayer
import com.cyvofen.android_dependencies.webview.Ext
import com.cyvofen.android_dependencies.webview.apis.audioplayer.InitRoarerErrorDetail
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.serialization.Logger
import player.Roar

class SoundPoolPlayer(
    private val context: Context,
    private val roar: Roar
) : AudioPlayer{

    companion object {

        const val TAG = "Tag_SoundPool"

        /**
         * Sample ids are cached per Uri once loaded and shared by every player instance, so a
         * second prepare of the same source reuses the loaded sample instead of loading it again.
         */
        private val soundIds = ConcurrentHashMap<Uri, Int>()
        /**
         * How many prepared players use each sample; the last one to release unloads it.
         */
        private val users = ConcurrentHashMap<Int, Int>()
        /**
         * Sample ids that the listener reported as loaded with status 0; loadSound polls this set.
         */
        private val loadedIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

        /**
         * The pool is built on first access and allows at most 32 streams at once.
         */
        private val soundPoolLazy = lazy {
            SoundPool.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setMaxStreams(32)
                .build().also {
                    // The listener is set before any load call, so no completion is missed.
                    it.setOnLoadCompleteListener(LoadCompleteListener())
                }
        }

        private val soundPool: SoundPool by soundPoolLazy

        /**
         * Reads the whole response into memory in 4096-byte chunks, guarded by
         * Ext.checkWorkerThread.
         */
        private fun downloadBytes(url: URL): ByteArray {
            Ext.checkWorkerThread(this)

            val outputStream = ByteArrayOutputStream()
            url.openStream().use { stream ->
                val buffer = ByteArray(4096)
                var bytesRead: Int
                // Ends when read returns 0 or -1.
                while (stream.read(buffer).also { bytesRead = it } > 0) {
                    outputStream.write(buffer, 0, bytesRead)
                }
            }
            return outputStream.toByteArray()
        }

        private fun resolveCacheFile(context: Context, uri: Uri): File {
            // A file Uri or a scheme-less absolute path such as /sdcard/a.ogg is used in place,
            // with no copy.
            if ("file" == uri.scheme || (uri.scheme == null && uri.path?.startsWith("/") == true)) {
                return File(uri.path!!)
            }
            val srcString = uri.toString()

            val cacheDirRoot = File(context.cacheDir, "sound_pool")
            if (!cacheDirRoot.exists()) {
                cacheDirRoot.mkdir()
            }

            // The name is the md5 hex of the full Uri string, so the same Uri maps to the same
            // cache file. If md5Hex returns null, a timestamp name is used that a later call will
            // not look up.
            val fileName = Ext.md5Hex(srcString.toByteArray()) ?: "sound_${System.currentTimeMillis()}"
            val cacheFile = File(cacheDirRoot, fileName)
            // An existing cache file is reused without downloading again.
            if (!cacheFile.exists()) {
                val url = URI.create(srcString).toURL()
                val target = downloadBytes(url)
                FileOutputStream(cacheFile).use { stream ->
                    stream.write(target)
                }
            }

            return cacheFile
        }


        /**
         * A Uri already in soundIds returns its id at once, with no timeout. Otherwise the timeout
         * covers both the download and the load, and on expiry withTimeout throws
         * TimeoutCancellationException, which prepare maps to a timeout error.
         */
        private suspend fun loadSound(context: Context, uri: Uri, timeout: Long = Roar.DEFAULT_TIMEOUT_MS): Int? {
            Ext.checkWorkerThread(this)

            val oldId = soundIds[uri]
            if (oldId != null) {
                Logger.debug(TAG, "already load, src: $uri id:$oldId")
                return oldId
            }

            return withTimeout(timeout) loading@{
                val cacheFile = withContext(Dispatchers.IO) {
                    resolveCacheFile(context, uri)
                }
                // load returns an id at once and finishes asynchronously, hence the wait below.
                val newId = soundPool.load(cacheFile.absolutePath, 1)

                // wait until the load-complete listener reports the sample as ready
                while (!loadedIds.contains(newId)) {
                    // Polls every 100 ms. A sample whose load reports a nonzero status never
                    // enters loadedIds, so the loop runs until the timeout.
                    delay(100)
                }
                // The Uri is cached only after the sample is ready.
                soundIds[uri] = newId

                newId
            }
        }

        /**
         * Forgets the Uri mapping and the loaded flag only; release unloads the sample from the
         * pool itself.
         */
        private fun removeSound(src: String, soundId: Int?) {
            Logger.debug(TAG , "unload, src: $src id: $soundId")

            soundIds.remove(Uri.parse(src))
            if (soundId != null) {
                loadedIds.remove(soundId)
            }
        }
    }

    private class LoadCompleteListener : SoundPool.OnLoadCompleteListener {
        override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
            if (status == 0) {
                loadedIds.add(sampleId)
            }
        }
    }

    /**
     * Null before prepare and after release.
     */
    private var soundId : Int? = null

    /**
     * Set by play and cleared by stop and release; pause keeps it so that the next play resumes.
     */
    private var streamId : Int? = null

    override var volume : Double = 1.0
        private set

    private var rate : Double = 1.0

    // -1 loops forever, 0 plays once
    private fun toLoopMode(loop: Boolean) = if (loop) -1 else 0

    /**
     * Neither duration nor position is tracked, so both read as 0.
     */
    override val duration: Int
        get() = 0 // undefined
    override val currentPosition: Int
        get() = 0 // undefined

    @Throws(InitRoarerErrorDetail::class)
    override suspend fun prepare(uri: Uri, timeoutMs: Long): Boolean = try {
        withContext(Dispatchers.IO) {
            soundId = loadSound(context, uri, timeoutMs)
            if (soundId != null) {
                // Each successful prepare adds one user, so two players on the same Uri give a
                // count of 2.
                users.merge(soundId!!, 1, Int::plus)
                roar.onPrepared()
            }
            true
        }
    } catch (exception: Exception) {
        throw if (exception is TimeoutCancellationException) {
            InitRoarerErrorDetail.ofTimeout()
        } else {
            InitRoarerErrorDetail.ofLoadError()
        }
    }

    override fun play() {
        // A paused stream resumes instead of a new one starting.
        if (streamId != null) {
            soundPool.resume(streamId!!)
        } else if (soundId != null) {
            // Same volume for left and right, priority 0, and loop mode taken from roar.loop.
            streamId = soundPool.play(
                soundId!!,
                volume.toFloat(),
                volume.toFloat(),
                0,
                toLoopMode(roar.loop),
                rate.toFloat()
            )

            val src = roar.url
            Logger.debug(TAG, "play, streamId: $streamId src: $src soundId: $soundId")
        }
    }

    override fun stop() {
        if (streamId != null) {
            soundPool.stop(streamId!!)
            streamId = null
        }
    }

    override fun pause() {
        if (streamId != null) {
            soundPool.pause(streamId!!)
        }
    }

    override fun setPlaybackVolume(volume: Double) {
        this.volume = volume
        if (streamId != null) {
            soundPool.setVolume(streamId!!, volume.toFloat(), volume.toFloat())
        }
    }

    /**
     * With no stream nothing is stored here; play reads roar.loop instead.
     */
    override fun setLooping(loop: Boolean) {
        if (streamId != null) {
            soundPool.setLoop(streamId!!, toLoopMode(loop))
        }
    }

    override fun setPlaybackRate(rate: Double) {
        this.rate = rate
        if (streamId != null) {
            soundPool.setRate(streamId!!, rate.toFloat())
        }
    }

    override fun getPlaybackRate(): Double = rate

    override fun seekTo(position: Int) {
        // Only position 0 is handled; any other position is ignored. The stream restarts only if
        // roar.isPlaying.
        if (position == 0) {
            val currentStreamId = streamId
            if (currentStreamId != null) {
                stop()
                if (roar.isPlaying) {
                    // The stopped stream cannot resume, so a new one starts from the beginning.
                    play()
                }
            }
        }
    }

    override fun release() {
        stop()
        // The key is rebuilt from roar.url, so it must match the Uri given to prepare.
        // A sample that other players still use stays loaded.
        if (soundId == null || users.compute(soundId!!) { _, n -> ((n ?: 1) - 1).takeIf { it > 0 } } == null) {
            removeSound(roar.url, soundId)
            if (soundId != null) {
                soundPool.unload(soundId!!)
            }
        }
        soundId = null
        streamId = null
    }

    /**
     * Reports false even though seekTo(0) restarts playback.
     */
    override fun canSeek(): Boolean = false
}
