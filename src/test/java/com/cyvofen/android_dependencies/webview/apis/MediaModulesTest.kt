/*
 * Exercises the media bridge modules, audio player, audio recorder, cache and video player,
 * through a real web page. The page reports events by evaluating scripts such as onLoad.get('t1'),
 * which tests wait for among the recorded scripts. Handler calls answer with JSON carrying
 * success, data, errorMsg or errorCode. Audio comes from LocalServer as generated WAV bytes.
 * Low-latency roars go through SoundPool, whose load completion the test must signal by hand
 * through its shadow. Other roars use pooled ExoPlayer instances, released after every test. The
 * Dart answer for getCdnGroupByUrl lives in a field so one test can turn on CDN lookup.
 */
package com.cyvofen.android_dependencies.webview.apis

import android.Manifest
import android.content.pm.PackageManager
import android.media.SoundPool
import androidx.fragment.app.DialogFragment
import app.dialog.VideoPlayerDialog
import app.lifecycle.AppContextHolder
import app.serialization.SerializationUtil
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.WebViewActivity
import com.cyvofen.android_dependencies.webview.apis.audioplayer.player.ExoPlayerPool
import com.cyvofen.android_dependencies.webview.apis.audioplayer.player.ExoPlayerWrapper
import com.cyvofen.android_dependencies.webview.apis.audioplayer.player.SoundPoolPlayer
import com.cyvofen.android_dependencies.webview.types.models.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import testing.AppTest
import testing.LocalServer
import testing.Sounds
import java.io.File
import com.cyvofen.android_dependencies.webview.apis.cache.CacheManager
import kotlinx.coroutines.runBlocking

class MediaModulesTest : AppTest() {
    /**
     * Defaults to a failed lookup, so tests other than the CDN test play src exactly as given.
     */
    private var cdnGroup = """{"success":false}"""

    /**
     * Reads cdnGroup on each call, so a test that changes it calls resetApp afterwards, as the CDN
     * test does.
     */
    override fun dartAnswers() = super.dartAnswers() + mapOf("getCdnGroupByUrl" to cdnGroup)

    private fun page(): Pair<WebViewActivity, AppWebView> {
        val page = openWebPage().get()
        // Also stores the web view in watched before handing back the activity and web view as a
        // pair.
        return page to page.getAppWebView()!!.also { watched = it }
    }

    /** Robolectric resets the main looper between tests, which the pooled players' messages run on. */
    @After
    fun releasePooledPlayers() = ExoPlayerWrapper.pool.releaseAll()

    /**
     * Passes once any script evaluated so far contains part.
     */
    private fun awaitScript(part: String) = awaitUntil { scripts.any { part in it } }

    /**
     * Only cdnTimeoutMillisecond matters to these tests. The other fields are filled because the
     * AppConfig serializer requires them.
     */
    private fun appConfigWithCdnTimeout(ms: Int) = SerializationUtil.json.decodeFromString(AppConfig.serializer(),
        """{"iOSVersion":"1","xiaomiVersion":"1","huaweiVersion":"1","oppoVersion":"1","vivoVersion":"1","samsungVersion":"1",
        "honorVersion":"1","baiduVersion":"1","initActiveIndex":0,"agreementVersion":"1","userAgreementUrl":"u","privacyPolicyUrl":"p",
        "aboutUsInfos":[],"collectionInfo":"","thirdParty":"","salesLink":"","cdnTimeoutMillisecond":$ms}""")

    @Test
    fun roarTriesTheCdnListAndIsControlledByThePage() {
        // The CDN group maps the host cdn.example.com to two hosts, tried in list order.
        cdnGroup = """{"success":true,"data":{"key":"cdn.example.com","hosts":["127.0.0.2","127.0.0.1"]}}"""
        resetApp()
        // Caps each host attempt at 1500 ms, so the unanswered first host costs at most that
        // before the second is tried.
        AppContextHolder.appConfig = appConfigWithCdnTimeout(1500)
        // Port 80, as the CDN hosts carry no port; nothing answers on 127.0.0.2, so that url times out.
        LocalServer(mapOf("/a.wav" to Sounds.wav(1000)), port = 80).use {
            val (_, web) = page()
            val added = web.callHandler("capAudioPlayer_addRoar", """{"taskId":"t1","src":"http://cdn.example.com/a.wav","autoplay":true,"rate":1.5,"volume":0.5}""")
            val id = added.getJSONObject("data").getInt("id")
            // After the first host times out, the second host's url is reported to Dart through
            // setSuccessCdn, together with the original url.
            assertEquals(mapOf("originUrl" to "http://cdn.example.com/a.wav", "successUrl" to "http://127.0.0.1/a.wav"), dart.last("setSuccessCdn").arguments)
            listOf("onLoad.get('t1')", "onPlay.get('t1')", "onRate.get('t1')").forEach { awaitScript(it) }
            assertTrue(web.callHandler("capAudioPlayer_playing", """{"taskId":"t1"}""").getJSONObject("data").getBoolean("playing"))
            assertEquals(1.5, web.callHandler("capAudioPlayer_currentPlaybackRate", """{"taskId":"t1"}""").getJSONObject("data").getDouble("rate"), 0.01)
            assertEquals(0.5, web.callHandler("capAudioPlayer_currentVolume", """{"taskId":"t1","id":$id}""").getJSONObject("data").getDouble("volume"), 0.01)
            // The reported duration matches the 1000 passed to Sounds.wav for this file.
            assertEquals(1000, web.callHandler("capAudioPlayer_duration", """{"taskId":"t1"}""").getJSONObject("data").getInt("duration"))

            web.callHandler("capAudioPlayer_pause", """{"taskId":"t1"}""")
            awaitScript("onPause.get('t1')")
            web.callHandler("capAudioPlayer_seekPosition", """{"taskId":"t1","position":200}""")
            // The position reads back 200 right after the seek, before the page has heard onSeek.
            assertEquals(200, web.callHandler("capAudioPlayer_currentPosition", """{"taskId":"t1"}""").getJSONObject("data").getInt("position"))
            awaitScript("onSeek.get('t1')")
            web.callHandler("capAudioPlayer_changePlaybackRate", """{"taskId":"t1","rate":1.0}""")
            web.callHandler("capAudioPlayer_setVolume", """{"taskId":"t1","rate":0.2}""")
            assertEquals(0.2, web.callHandler("capAudioPlayer_currentVolume", """{"taskId":"t1"}""").getJSONObject("data").getDouble("volume"), 0.01)
            web.callHandler("capAudioPlayer_stop", """{"taskId":"t1"}""")
            awaitScript("onStop.get('t1')")
            web.callHandler("capAudioPlayer_play", """{"taskId":"t1"}""")
            // Playing after stop starts from the beginning again and runs through to the end
            // event.
            awaitScript("onEnd.get('t1')")

            // An unknown taskId names the id in the message.
            assertEquals("audio player taskId t9 not found", web.callHandler("capAudioPlayer_play", """{"taskId":"t9"}""").getString("errorMsg"))
            // A body missing taskId fails parsing.
            assertEquals("params parse error", web.callHandler("capAudioPlayer_pause", "{}").getString("errorMsg"))
            // A seek without position is rejected with the module's generic parameter error.
            assertEquals("参数错误", web.callHandler("capAudioPlayer_seekPosition", """{"taskId":"t1"}""").getString("errorMsg"))
            assertTrue(web.callHandler("capAudioPlayer_unload", """{"taskId":"t1"}""").getBoolean("success"))
            // After unload the taskId is still known but holds no player, so the error differs
            // from the unknown-id case.
            assertEquals("audio player is empty", web.callHandler("capAudioPlayer_play", """{"taskId":"t1"}""").getString("errorMsg"))
        }
    }

    @Test
    fun loopingRoarPlaysAgainAtItsEnd() {
        LocalServer(mapOf("/a.wav" to Sounds.wav(200))).use { server ->
            val (_, web) = page()
            // A 200-unit file with loop set reaches its end quickly.
            web.callHandler("capAudioPlayer_addRoar", """{"taskId":"t1","src":"${server.url("/a.wav")}","autoplay":true,"loop":true}""")
            awaitScript("onEnd.get('t1')")
            // After the end event the roar is still playing, because looping restarted it.
            assertTrue(web.callHandler("capAudioPlayer_playing", """{"taskId":"t1"}""").getJSONObject("data").getBoolean("playing"))
        }
    }

    /**
     * Reads the private static lazy soundPoolLazy by reflection, so the test drives the same
     * SoundPool instance the player uses.
     */
    private val soundPool: SoundPool
        get() = ReflectionHelpers.getStaticField<Lazy<SoundPool>>(SoundPoolPlayer::class.java, "soundPoolLazy").value

    /** SoundPool's part: the sample at [path] has loaded, once the player has asked for it. */
    private fun notifyLoaded(path: String) {
        try {
            // The shadow throws IllegalArgumentException for a path that has not been loaded yet.
            // Ignoring it lets awaitUntil retry until the player has asked.
            shadowOf(soundPool).notifyPathLoaded(path, true)
        } catch (notLoadedYet: IllegalArgumentException) {
        }
    }

    @Test
    fun lowLatencyRoarFromTheCacheUsesSoundPool() {
        LocalServer(mapOf("/b.wav" to Sounds.wav())).use { server ->
            val page = page()
            val web = page.second
            // Prefetches the file into the cache under the key audios before the roar is added.
            web.callHandler("capCache_preFetch", """[{"key":"audios","urls":["${server.url("/b.wav")}"]}]""")
            // startHandler does not wait. The answer arrives only after the test signals the load,
            // which awaitAnswer collects below.
            val call = web.startHandler("capAudioPlayer_addRoar", """{"taskId":"s1","src":"${server.url("/b.wav")}","lowLatency":true}""")
            // findCachedPath is a suspend function, hence runBlocking. The returned path is what
            // SoundPool is asked to load.
            val cached = runBlocking { CacheManager.getInstance(page.first).findCachedPath("audios", server.url("/b.wav")) }!!
            awaitUntil { notifyLoaded(cached); scripts.any { "onLoad.get('s1')" in it } }
            assertTrue(web.awaitAnswer(call).getBoolean("success"))
            // One server hit in total shows addRoar used the cached copy instead of downloading
            // again.
            assertEquals(1, server.hits["/b.wav"]!!.get())

            web.callHandler("capAudioPlayer_play", """{"taskId":"s1"}""")
            assertTrue(shadowOf(soundPool).wasPathPlayed(cached))
            // A seek to 0 while playing starts the sound again.
            web.callHandler("capAudioPlayer_seekPosition", """{"taskId":"s1","position":0}""")
            assertEquals(2, shadowOf(soundPool).getPathPlaybacks(cached).size)
            // A plain file path is loaded in place.
            val byPath = web.startHandler("capAudioPlayer_addRoar", """{"taskId":"s2","src":"$cached","lowLatency":true}""")
            awaitUntil { notifyLoaded(cached); scripts.any { "onLoad.get('s2')" in it } }
            assertTrue(web.awaitAnswer(byPath).getBoolean("success"))
            assertTrue(web.callHandler("capAudioPlayer_unload", """{"taskId":"s1"}""").getBoolean("success"))
        }
    }

    @Test
    fun loadErrorStopsAndAnUnloadDuringLoadingDropsTheRoar() {
        LocalServer(mapOf("/c.wav" to Sounds.wav())).use { server ->
            val (_, web) = page()
            // A missing url fails the add synchronously with a single request, and onLoadError is
            // still sent to the page.
            val failed = web.callHandler("capAudioPlayer_addRoar", """{"taskId":"x","src":"${server.url("/missing.wav")}","lowLatency":true}""")
            assertEquals("初始化失败", failed.getString("errorMsg"))
            assertEquals(1, server.hits["/missing.wav"]!!.get())
            awaitScript("onLoadError.get('x')")

            val call = web.startHandler("capAudioPlayer_addRoar", """{"taskId":"t2","src":"${server.url("/c.wav")}","lowLatency":true}""")
            // Low-latency downloads land in cacheDir/sound_pool. A file appearing there means the
            // load is under way.
            val downloads = File(RuntimeEnvironment.getApplication().cacheDir, "sound_pool")
            awaitUntil { downloads.listFiles()?.isNotEmpty() == true }
            // Unloading while the roar is still loading answers false.
            assertFalse(web.callHandler("capAudioPlayer_unload", """{"taskId":"t2"}""").getBoolean("success"))
            val path = downloads.listFiles()!!.first().absolutePath
            awaitUntil { notifyLoaded(path); scripts.any { "onLoad.get('t2')" in it } }
            // The pending add still answers success once loading completes, but the roar was
            // dropped, so it reads as empty afterwards.
            assertTrue(web.awaitAnswer(call).getBoolean("success"))
            assertEquals("audio player is empty", web.callHandler("capAudioPlayer_playing", """{"taskId":"t2"}""").getString("errorMsg"))
        }
    }

    @Test
    fun aPlayerRecycledTwiceIsHandedOutOnce() {
        val pool = ExoPlayerPool(RuntimeEnvironment.getApplication())
        val player = pool.acquire()
        // Recycling the same player twice must not queue it twice.
        pool.recycle(player)
        pool.recycle(player)
        assertSame(player, pool.acquire())
        // The second acquire therefore gets a new player, not a second hand-out of the first.
        val other = pool.acquire()
        assertNotSame(player, other)
        pool.releaseAll()
        // Both acquired players are released by the test as well as the pool.
        listOf(player, other).forEach { it.release() }
    }

    @Test
    fun aReleasedRoarHearsNothingOfItsPooledPlayersNextUse() {
        LocalServer(mapOf("/a.wav" to Sounds.wav(200))).use { server ->
            val (_, web) = page()
            web.callHandler("capAudioPlayer_addRoar", """{"taskId":"t1","src":"${server.url("/a.wav")}"}""")
            // Unloading t1 returns its player to the pool, where t2 can pick it up.
            web.callHandler("capAudioPlayer_unload", """{"taskId":"t1"}""")
            web.callHandler("capAudioPlayer_addRoar", """{"taskId":"t2","src":"${server.url("/a.wav")}","autoplay":true}""")
            awaitScript("onEnd.get('t2')")
            // No end event for t1 shows its listener was detached from the pooled player before
            // reuse.
            assertFalse(scripts.any { "onEnd.get('t1')" in it })
        }
    }

    @Test
    fun recorderStreamsBase64ChunksToThePage() {
        val (page, web) = page()
        val ask = web.startHandler("capAudioRecorder_requestRecorderPermission")
        awaitUntil { shadowOf(page).lastRequestedPermission != null }
        val asked = shadowOf(page).lastRequestedPermission
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denied permission answers with errorCode 1001.
        assertEquals(1001, web.awaitAnswer(ask).getInt("errorCode"))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(web.callHandler("capAudioRecorder_requestRecorderPermission").getBoolean("success"))
        // The fake source sleeps 20 ms per read and fills every byte with 1. Three bytes of value
        // 1 encode in base64 as AQEB, which the test waits for.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                audioData.fill(1, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
        try {
            assertTrue(web.callHandler("capAudioRecorder_startStreamingRecording", """{"id":1,"sampleRate":16000}""").getBoolean("success"))
            awaitScript("base64: 'AQEB")
            assertTrue(scripts.any { "status: 'starting'" in it })
            // Starting id 1 again while it is recording answers 1002.
            assertEquals(1002, web.callHandler("capAudioRecorder_startStreamingRecording", """{"id":1}""").getInt("errorCode"))
            assertTrue(web.callHandler("capAudioRecorder_stopRecording", """{"id":1}""").getBoolean("success"))
            awaitScript("status: 'finished'")
            assertTrue(web.callHandler("capAudioRecorder_destroy", """{"id":1}""").getBoolean("success"))
            assertTrue(web.callHandler("capAudioRecorder_resetAudioSessionConfig").getBoolean("success"))
            // A stop without an id answers unknown id.
            assertEquals("unknown id", web.callHandler("capAudioRecorder_stopRecording", "{}").getString("errorMsg"))
        } finally {
            // Cleared in finally so later tests never read from this source, even when an
            // assertion fails.
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun leavingThePageReleasesTheRecorders() {
        // Granting first means the start below needs no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = openWebPage()
        val web = controller.get().getAppWebView()!!
        assertTrue(web.callHandler("capAudioRecorder_startStreamingRecording", """{"id":3}""").getBoolean("success"))
        // The page's stop reaches the module's onPause, which lets the recorder go.
        controller.pause().stop()
        controller.start().resume()
        // A second start with the same id succeeds instead of answering 1002, which shows the stop
        // freed recorder 3.
        assertTrue(web.callHandler("capAudioRecorder_startStreamingRecording", """{"id":3}""").getBoolean("success"))
        web.callHandler("capAudioRecorder_destroy", """{"id":3}""")
    }

    @Test
    fun aStopWhileThePermissionIsAskedCancelsTheStart() {
        val (page, web) = page()
        val start = web.startHandler("capAudioRecorder_startStreamingRecording", """{"id":2}""")
        awaitUntil { shadowOf(page).lastRequestedPermission != null }
        // Stopping id 2 succeeds even though its start is still waiting on the permission prompt.
        assertTrue(web.callHandler("capAudioRecorder_stopRecording", """{"id":2}""").getBoolean("success"))
        val asked = shadowOf(page).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Although the permission is then granted, the pending start answers 1003 and does not
        // begin recording.
        assertEquals(1003, web.awaitAnswer(start).getInt("errorCode"))
    }

    @Test
    fun videoPlaysInADialogAndReportsItsStates() {
        val (page, web) = page()
        // A WAV file on disk serves as the video source.
        val clip = File(page.cacheDir, "clip.wav").apply { writeBytes(Sounds.wav(2000)) }
        // A call without source is rejected with the generic parameter error.
        assertEquals("参数错误", web.callHandler("capVideoPlayer_playVideo", "{}").getString("errorMsg"))
        assertTrue(web.callHandler("capVideoPlayer_playVideo", """{"source":"${clip.absolutePath}"}""").getBoolean("success"))
        awaitScript("\"state\":\"play\"")
        // The player is shown as a VideoPlayerDialog under the activity's "dialog" fragment tag.
        val dialog = page.supportFragmentManager.findFragmentByTag("dialog") as VideoPlayerDialog
        assertTrue(dialog.player.isPlaying)

        // Clicking the player view while it plays pauses it, which is reported as the pause state.
        dialog.requireView().findViewById<android.view.View>(app.R.id.player).performClick()
        awaitScript("\"state\":\"pause\"")
        assertTrue(web.callHandler("capVideoPlayer_hide").getBoolean("success"))
        awaitScript("\"state\":\"dismiss\"")
        // Every script that mentions onVideoStateChange is a direct call on window.capVideoPlayer.
        assertTrue(scripts.all { "onVideoStateChange" !in it || it.startsWith("window.capVideoPlayer.onVideoStateChange(") })
    }
}
