/*
 * Exposes audio playback to JavaScript running in a web view. JS calls a name from getApis with a
 * JSON string, and the handler parses it, finds a Roar, acts on it and returns an ApiResult.
 * addRoar builds a Roar and wires its callbacks. It prepares the Roar from a cached file or from
 * CDN URLs tried in turn, then registers it in players by id and in idsByTaskId by taskId. Roar
 * callbacks push events back to JS through callJsFunction, picking the JS handler by taskId.
 * pendingUnloads holds taskIds unloaded before their roar was registered, so addRoar releases such
 * a roar instead of keeping it.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer

import android.net.Uri
import app.lifecycle.AppContextHolder
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.Ext
import com.cyvofen.android_dependencies.webview.apis.cache.CacheManager
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import com.cyvofen.android_dependencies.webview.types.CdnGroup
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import player.Roar
import app.serialization.Logger
import app.serialization.SerializationUtil
import app.analytics.Analytics
import webapi.RegisterableApi

class AudioPlayerApi(
    private val webView: AppWebView
) : RegisterableApi(webView) {

    companion object {
        const val TAG = "Tag_AudioPlayerApi"
        /**
         * How many times addRoar walks the CDN list; a list of two URLs becomes six attempts.
         */
        const val REPEAT_COUNT = 3

        /**
         * Lives in the companion, so every instance shares it. addRoar increments it on each path
         * that reaches its end, unload decrements it, and the shown code only logs it.
         */
        private var roarCount: Int = 0
    }

    private val cache: CacheManager = CacheManager.getInstance(this.webView.context)

    /**
     * Keyed by Roar.id and filled only at the end of addRoar. Most handlers check it for emptiness
     * before they parse anything.
     */
    private val players = ConcurrentHashMap<Int, Roar>()
    /**
     * Lets JS address a roar by taskId alone; getRoar falls back to this map when the request
     * carries no id.
     */
    private val idsByTaskId = ConcurrentHashMap<String, Int>()

    /**
     * TaskIds whose unload arrived while no matching roar was registered. addRoar checks it before
     * and during preparing, and removes the entry whenever it releases the roar for that taskId.
     */
    private val pendingUnloads = HashSet<String>()

    /**
     * Keys are the names JS calls under the module name below; every handler receives the raw JSON
     * parameter string, which may be null.
     */
    override fun getApis(): Map<String, suspend (String?) -> ApiResult> {
        return mapOf(
            "addRoar" to ::addRoar,
            "play" to ::play,
            "pause" to ::pause,
            "stop" to ::stop,
            "playing" to ::playing,
            "unload" to ::unload,
            "duration" to ::duration,
            "seekPosition" to ::seekPosition,
            "currentPosition" to ::currentPosition,
            "currentPlaybackRate" to ::currentPlaybackRate,
            "changePlaybackRate" to ::changePlaybackRate,
            "currentVolume" to ::currentVolume,
            "setVolume" to ::setVolume,
        )

    }

    override fun getModuleName(): String {
        return "capAudioPlayer"
    }

    /**
     * The event is always labelled "<module>.playing", whichever handler reports. When the failure
     * came before lookup, roar is null and taskId and url show as null.
     */
    fun reportError(roar: Roar?, e: Any?) {
        val taskId = roar?.taskId
        val url = roar?.url
        Analytics.track(
            mapOf("api" to "${getModuleName()}.playing", "error" to "$e, taskId: $taskId, url: $url")
        )
    }

    /**
     * roar 播放完毕的回调
     */
    private fun onEnd(roar: Roar) {
        Logger.debug(TAG, "capFeInterface_onEnd ${roar.taskId}")
        // Each callback re-adds the taskId mapping if it is absent, so an event from a roar whose
        // mapping was removed makes it findable by taskId again.
        idsByTaskId.putIfAbsent(roar.taskId, roar.id)
        // The first argument picks the JS listener registered for this taskId, for example
        // onEnd.get('t1'); the second is an object literal holding the roar id.
        callJsFunction("onEnd.get('${roar.taskId}')", "{'id': ${roar.id}}")
    }

    /**
     * roar 已经初始化完毕 的回调
     */
    private fun onLoad(roar: Roar) {
        Logger.debug(TAG, "capFeInterface_onLoad: ${roar.taskId}")
        idsByTaskId.putIfAbsent(roar.taskId, roar.id)
        callJsFunction("onLoad.get('${roar.taskId}')", "{'id': ${roar.id}}")
    }

    /**
     * roar 初始化过程中的错误回调
     */
    private fun onLoadError(roar: Roar?, error: Any?, stack: String? = null, taskId: String? = null) {
        // TaskId comes from the roar, then the argument, then an empty string. Id comes from the
        // roar, then the map, then -1. When addRoar passes roar null and taskId "t1", an unknown
        // "t1" gives id -1, and putIfAbsent then stores "t1" -> -1.
        val taskId = roar?.taskId ?: taskId ?: ""
        val id = roar?.id ?: idsByTaskId[taskId] ?: -1
        idsByTaskId.putIfAbsent(taskId, id)

        Analytics.track(mapOf("api" to "${getModuleName()}.onLoadError", "error" to error?.toString(), "desc" to stack))
        // The detail goes through JSONObject.quote, so quotes in the message are escaped, and a
        // period is appended: error "x" becomes "x.".
        callJsFunction(
            "onLoadError.get('$taskId')",
            "{'id': $id, 'detail': ${JSONObject.quote("${error?.toString() ?: "load error"}.")}}"
        )
    }

    /**
     * roar 已经暂停的回调
     */
    private fun onPause(roar: Roar) {
        Logger.debug(TAG, "capFeInterface_onPause ${roar.taskId}")
        idsByTaskId.putIfAbsent(roar.taskId, roar.id)
        callJsFunction("onPause.get('${roar.taskId}')", "{'id': ${roar.id}}")
    }

    /**
     * roar 已经播放 的回调
     */
    private fun onPlay(roar: Roar) {
        Logger.debug(TAG, "capFeInterface_onPlay: ${roar.taskId}")
        idsByTaskId.putIfAbsent(roar.taskId, roar.id)
        callJsFunction("onPlay.get('${roar.taskId}')", "{'id': ${roar.id}}")
    }

    /**
     * roar 播放时的错误回调
     */
    private fun onPlayError(roar: Roar?, error: Any?, stack: String? = null, taskId: String? = null) {
        // Same fallback order as onLoadError; the detail defaults to "play error" and also gets a
        // trailing period.
        val taskId = roar?.taskId ?: taskId ?: ""
        val id = roar?.id ?: idsByTaskId[taskId] ?: -1
        idsByTaskId.putIfAbsent(taskId, id)

        Analytics.track(mapOf("api" to "${getModuleName()}.onPlayError", "error" to error?.toString(), "desc" to stack))
        callJsFunction(
            "onPlayError.get('$taskId')",
            "{'id': $id, 'detail': '${error?.toString() ?: "play error"}.'}"
        )
    }

    /**
     * roar 进度改变的回调
     */
    private fun onPositionChange(roar: Roar) {
        // Value is the position read when the callback runs, not one passed in by the player.
        val position = roar.currentPosition
        Logger.debug(TAG, "capFeInterface_onPositionChange ${roar.taskId}, pos: $position")
        idsByTaskId.putIfAbsent(roar.taskId, roar.id)
        callJsFunction("onPositionChange.get('${roar.taskId}')", "{'id': ${roar.id}, 'value': $position}")
    }

    /**
     * roar 播放速率改变的回调
     */
    private fun onRate(roar: Roar) {
        Logger.debug(TAG, "capFeInterface_onRate ${roar.taskId}")
        idsByTaskId.putIfAbsent(roar.taskId, roar.id)
        callJsFunction("onRate.get('${roar.taskId}')", "{'id': ${roar.id}, 'value': ${roar.rate}}")
    }

    /**
     * roar seek 完成的回调
     */
    private fun onSeek(roar: Roar) {
        Logger.debug(TAG, "capFeInterface_onSeek ${roar.taskId}")
        idsByTaskId.putIfAbsent(roar.taskId, roar.id)
        callJsFunction(
            "onSeek.get('${roar.taskId}')",
            "{'id': ${roar.id}, 'value': ${roar.currentPosition}}"
        )
    }

    /**
     * roar 停止的回调
     */
    private fun onStop(roar: Roar) {
        Logger.debug(TAG, "capFeInterface_onStop ${roar.taskId}")
        idsByTaskId.putIfAbsent(roar.taskId, roar.id)
        callJsFunction("onStop.get('${roar.taskId}')", "{'id': ${roar.id}}")
    }

    /**
     * 当存在多个 roar 时，taskId 用来区分不同的 roar
     * @throws AudioPlayerException
     */
    @Throws(AudioPlayerException::class)
    private fun getRoar(taskId: String, id: Int? = null): Roar {
        // An explicit id wins over the taskId lookup. A null id with an unknown taskId throws, and
        // so does an id not present in players: id 5 never registered gives "id 5 not found".
        val realId = id ?: idsByTaskId[taskId] ?: throw AudioPlayerException("audio player taskId $taskId not found")
        if (!players.containsKey(realId)) {
            throw AudioPlayerException("audio plyer id $realId not found")
        }
        return players[realId]!!
    }

    /**
     * @throws AudioPlayerException
     */
    @Throws(AudioPlayerException::class)
    private fun getRoarFromParams(params: String?): Roar {
        // Null params and malformed JSON both end as "params parse error", because fromJson
        // returns null and the !! below throws inside the try.
        if (players.isEmpty()) {
            throw AudioPlayerException("audio player is empty")
        }

        val requestParams: RoarBaseParams
        try {
            requestParams = fromJson<RoarBaseParams>(params)!!
        } catch (e: Exception) {
            throw AudioPlayerException("params parse error")
        }

        return getRoar(requestParams.taskId, requestParams.id)
    }

    private suspend fun pause(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        var roar: Roar? = null
        try {
            roar = getRoarFromParams(params)
            roar.pause()
            return ApiResult(true, data = mapOf("id" to roar.id))
        } catch (e: Exception) {
            // Here and in stop, lookup failures return their message without an analytics event;
            // play and the read handlers report them first.
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            reportError(roar, e)
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    private suspend fun play(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        var roar: Roar? = null
        try {
            roar = getRoarFromParams(params)
            roar.play()
            return ApiResult(true, data = mapOf("id" to roar.id))
        } catch (e: Exception) {
            // Reports every failure, including a missing roar, before building the result.
            reportError(roar, e)
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    private suspend fun playing(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        var roar: Roar? = null
        try {
            roar = getRoarFromParams(params)
            return ApiResult(true, data = mapOf("id" to roar.id, "playing" to roar.isPlaying))
        } catch (e: Exception) {
            reportError(roar, e)
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    /**
     * The cache is used only when a non-empty path exists on disk and the taskId has no pending
     * unload. A failing prepare is logged and returns false, so addRoar falls through to the CDN
     * list.
     */
    private suspend fun prepareWithCache(request: AddRoarParams, roar: Roar): Boolean {
        val cachedPath = this.cache.findCachedPath(request.cacheKey, request.src)
        if (!cachedPath.isNullOrEmpty() && File(cachedPath).exists() && !isPendingUnload(request.taskId)) {
            try {
                val trustUri = Uri.fromFile(File(cachedPath))
                // Roar.prepare's default timeout: the app config's, or 3000 ms when there is no config.
                roar.prepare(trustUri)
                Logger.debug(TAG, "add roar from cache, taskId: ${request.taskId} src: ${request.src}")
                return true
            } catch (e: Exception) {
                Logger.warn(TAG, "load audio error. path: $cachedPath err: $e")
            }

        }

        return false
    }

    /**
     * Keeps order and repeats the whole list: [a, b] becomes [a, b, a, b, a, b].
     */
    private fun repeatCdnList(cdnList: List<String>): List<String> {
        return List(REPEAT_COUNT) {
            cdnList
        }.flatten()
    }

    private suspend fun seekPosition(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        // Parses its own params type, so bad JSON here returns "参数错误" rather than the "params
        // parse error" of getRoarFromParams.
        val requestParams = fromJson<SeekPositionParams>(params)
        if (requestParams == null) {
            return ApiResult(false, errorMsg = "参数错误")
        }
        var roar: Roar? = null
        try {
            roar = getRoar(requestParams.taskId, requestParams.id)
            roar.seekTo(requestParams.position)
            return ApiResult(true, data = mapOf("id" to roar.id))
        } catch (e: Exception) {
            reportError(roar, e)
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    /**
     * addRoar calls this before any prepare, so events raised while preparing already reach the
     * handlers above.
     */
    private fun setUpRoarCallback(roar: Roar) {
        roar.onLoad = ::onLoad
        roar.onPlay = ::onPlay
        roar.onPause = ::onPause
        roar.onSeek = ::onSeek
        roar.onRate = ::onRate
        roar.onEnd = ::onEnd
        roar.onStop = ::onStop
        roar.onPositionChange = ::onPositionChange
        roar.onPlayError = ::onPlayError
        roar.onLoadError = ::onLoadError
    }

    private suspend fun setVolume(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        // Reuses ChangePlaybackRateParams; its rate field is passed as the volume value.
        val requestParams = fromJson<ChangePlaybackRateParams>(params)
        if (requestParams == null) {
            return ApiResult(false, errorMsg = "参数错误")
        }
        var roar: Roar? = null
        try {
            roar = getRoar(requestParams.taskId, requestParams.id)
            roar.setVolume(requestParams.rate)
            return ApiResult(true, data = mapOf("id" to roar.id))
        } catch (e: Exception) {
            reportError(roar, e)
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    private suspend fun stop(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        var roar: Roar? = null
        try {
            roar = getRoarFromParams(params)
            roar.stop()
            return ApiResult(true, data = mapOf("id" to roar.id))
        } catch (e: Exception) {
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            reportError(roar, e)
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    private suspend fun unload(params: String?): ApiResult {
        if (players.isEmpty()) {
            // The first roar may still be loading, so its unload is recorded as below.
            fromJson<RoarBaseParams>(params)?.let { pendingUnloads.add(it.taskId) }
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        var roar: Roar? = null
        try {
            roar = getRoarFromParams(params)
            // Release happens before the map removals. A failure in release leaves the roar
            // registered and reaches the generic error branch.
            roar.release()
            players.remove(roar.id)
            idsByTaskId.remove(roar.taskId)
            // Only this path decrements the count; the pending-unload paths never touch it.
            roarCount -= 1

            Logger.debug(TAG, "unloadRoar count: $roarCount")

            return ApiResult(true, data = mapOf("id" to roar.id))
        } catch (e: Exception) {
            if (e is AudioPlayerException) {
                // 可能存在缓存的 roar 在下载完毕之前就调用了 unload 接口
                try {
                    // Null params, bad JSON or a missing taskId throw here and are ignored, so
                    // nothing is recorded and only the lookup error is returned.
                    val taskId = JSONObject(params!!).getString("taskId")
                    pendingUnloads.add(taskId)
                } catch (ignored: Exception) {
                }
                return ApiResult(false, errorMsg = e.message)
            }

            reportError(roar, e)
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    private fun isPendingUnload(taskId: String): Boolean {
        return pendingUnloads.contains(taskId)
    }

    private suspend fun addRoar(params: String?): ApiResult {
        if (params == null) {
            return ApiResult.argError
        }
        // A parse failure gives the same argError as null params.
        val requestParams = fromJson<AddRoarParams>(params)
        if (requestParams == null) {
            return ApiResult.argError
        }

        // 如果有缓存文件，就用文件的路径去执行播放
        val roar = Roar(webView.context, requestParams.src, requestParams.taskId, requestParams.lowLatency)
        this.setUpRoarCallback(roar)
        if (!this.prepareWithCache(requestParams, roar)) {
            // Asks the Flutter side for the CDN group of src; null or empty data means only src
            // itself is tried.
            val cdnData = Ext.invokeFlutterApi("getCdnGroupByUrl", requestParams.src).data
            val group = if (cdnData.isNullOrEmpty()) {
                null
            } else {
                // The returned map is re-encoded to JSON and decoded as CdnGroup. Failure at
                // either step yields null and the fallback below.
                fromJson<CdnGroup?>(toJsonString(cdnData))
            }
            val cdnList = group?.resourceList(requestParams.src) ?: listOf(requestParams.src)
            val realList = repeatCdnList(cdnList)
            var i = 0
            // Each pass first checks for a pending unload. Breaking there leaves the roar
            // unprepared, and the check after the loop releases it.
            while (i < realList.size) {
                try {
                    if (isPendingUnload(requestParams.taskId)) {
                        Logger.warn(TAG, "roar unload already: ${requestParams.taskId}")
                        break
                    }

                    // 初始化
                    val trustUri = Uri.parse(realList[i])
                    roar.prepare(trustUri)
                    // Reports the URL that worked together with the original src, then stops
                    // trying.
                    AppContextHolder.nativeChannel.invokeMethod("setSuccessCdn", mapOf("originUrl" to requestParams.src, "successUrl" to realList[i]))
                    break
                } catch (e: InitRoarerErrorDetail) {
                    // Only a timeout moves on to the next URL; any other InitRoarerErrorDetail
                    // ends addRoar with a load error at once. Other exception types propagate out
                    // of addRoar.
                    if (!e.isTimeout()) {
                        // 跳过之后的 cdn，直接发回 load 失败的结果
                        val errorDetail = "load audio error. url: ${requestParams.src}, errorCode: ${e.code}"
                        Logger.debug(TAG, errorDetail)
                        Analytics.track(mapOf("api" to "${getModuleName()}.addRoar", "error" to errorDetail))

                        onLoadError(null, errorDetail, taskId = requestParams.taskId)
                        roar.release()
                        // The roar was never registered, so a pending unload for this taskId has
                        // nothing left to act on.
                        pendingUnloads.remove(requestParams.taskId)
                        return ApiResult(false, errorMsg = "初始化失败")
                    } else {
                        Logger.warn(TAG, "resource load error, url: ${realList[i]}")
                    }

                    ++i
                    // With two URLs timing out every time, i reaches 6 after the sixth attempt and
                    // this branch returns the failure.
                    if (i >= realList.size) {
                        Logger.warn(TAG, "resource load error, and all cdn has been tried.")
                        val errorDetail = "all cdn has tried and load error. url: ${requestParams.src}"
                        Analytics.track(mapOf("api" to "${getModuleName()}.addRoar", "error" to errorDetail))

                        onLoadError(null, errorDetail, taskId = requestParams.taskId)
                        roar.release()
                        pendingUnloads.remove(requestParams.taskId)
                        return ApiResult(false, errorMsg = "初始化失败")
                    }

                    // 进入下一轮循环
                    Logger.debug(TAG, "resource load error, will try next url: ${realList[i]}")
                }
            }
        }

        // Covers an unload that arrived while preparing. The roar is released and not registered,
        // yet the code still falls through to count it and return its id as success.
        if (pendingUnloads.contains(requestParams.taskId)) {
            Logger.warn(TAG, "pendingUnload contains taskId: ${roar.taskId}")
            pendingUnloads.remove(requestParams.taskId)
            roar.release()
        } else {
            try {
                // Rate is applied only with autoplay, after play. Loop and volume are always set,
                // with volume defaulting to 1.0.
                if (requestParams.autoplay == true) {
                    roar.play()
                    roar.rate = requestParams.rate ?: 1.0
                }
                roar.loop = requestParams.loop == true
                roar.setVolume(requestParams.volume ?: 1.0)
            } catch (e: Exception) {
                // A failure here is sent to JS as a play error, but the roar is still registered
                // below.
                onPlayError(roar, e)
            }
            // Registration comes last, so handlers can reach the roar only once it is prepared and
            // has passed the pending check.
            this.players[roar.id] = roar
            this.idsByTaskId[requestParams.taskId] = roar.id
        }

        roarCount += 1
        Logger.debug(TAG, "addRoar count: $roarCount")

        return ApiResult(true, data = mapOf("id" to roar.id))
    }

    private suspend fun changePlaybackRate(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        val requestParams = fromJson<ChangePlaybackRateParams>(params)
        if (requestParams == null) {
            return ApiResult(false, errorMsg = "参数错误")
        }
        var roar: Roar? = null
        try {
            roar = getRoar(requestParams.taskId, requestParams.id)
            // Rate is applied through property assignment rather than a method call, as in
            // addRoar.
            roar.rate = requestParams.rate
            return ApiResult(true, data = mapOf("id" to roar.id))
        } catch (e: Exception) {
            reportError(roar, e)
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            return ApiResult(false, errorMsg =  e.toString())
        }
    }

    private suspend fun duration(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        var roar: Roar? = null
        try {
            roar = getRoarFromParams(params)
            return ApiResult(true, data = mapOf("id" to roar.id, "duration" to roar.duration))
        } catch (e: Exception) {
            reportError(roar, e)
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    private suspend fun currentPlaybackRate(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        var roar: Roar? = null
        try {
            roar = getRoarFromParams(params)
            return ApiResult(true, data = mapOf("id" to roar.id, "rate" to roar.rate))
        } catch (e: Exception) {
            reportError(roar, e)
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    private suspend fun currentPosition(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        var roar: Roar? = null
        try {
            roar = getRoarFromParams(params)
            return ApiResult(true, data = mapOf("id" to roar.id, "position" to roar.currentPosition))
        } catch (e: Exception) {
            reportError(roar, e)
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    private suspend fun currentVolume(params: String?): ApiResult {
        if (players.isEmpty()) {
            return ApiResult(false, errorMsg = "audio player is empty")
        }
        var roar: Roar? = null
        try {
            roar = getRoarFromParams(params)
            return ApiResult(true, data = mapOf("id" to roar.id, "volume" to roar.volume))
        } catch (e: Exception) {
            reportError(roar, e)
            if (e is AudioPlayerException) {
                return ApiResult(false, errorMsg = e.message)
            }
            return ApiResult(false, errorMsg = e.toString())
        }
    }

    /**
     * 解析失败时记录日志并返回 null
     */
    private inline fun <reified T> fromJson(text: String?): T? {
        // Null text returns null without logging. reified lets decodeFromString see the concrete
        // type, including nullable ones like CdnGroup?.
        if (text == null) {
            return null
        }
        return try {
            SerializationUtil.json.decodeFromString<T>(text)
        } catch (e: Exception) {
            Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
            null
        }
    }

    /**
     * 序列化失败时记录日志并返回空字符串
     */
    private fun toJsonString(data: Map<String, Any?>): String {
        // On failure the empty string makes the following fromJson fail, so the CDN group becomes
        // null.
        return try {
            SerializationUtil.json.encodeToString(data)
        } catch (e: Exception) {
            Logger.warn("Tag_SerializationUtil", "toJsonString this: $data err: $e")
            ""
        }
    }

    /**
     * Releases each registered roar but leaves players, idsByTaskId and pendingUnloads unchanged.
     */
    override fun dispose() {
        for (roar in players.values) {
            roar.release()
        }
    }

}
