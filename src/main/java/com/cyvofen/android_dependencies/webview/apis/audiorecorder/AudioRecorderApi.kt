/*
 * Exposes microphone recording to a web view as a bridge module, mapping call names to suspend
 * handlers that take a JSON string and return an ApiResult. Each recording is keyed by an integer
 * id, with one lazily created Recorder per id in a concurrent map and a separate map that holds
 * whether that id should be recording. Starting sets this flag before asking for mic permission
 * and checks it again afterwards, so a stop or destroy that arrives during the prompt cancels the
 * start. Audio chunks and recorder state changes go back to the page as "onStateChange" events,
 * and pausing or destroying the host releases every recorder.
 */
package com.cyvofen.android_dependencies.webview.apis.audiorecorder

import android.media.AudioFormat
import android.media.MediaRecorder
import app.serialization.Logger
import app.serialization.SerializationUtil
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.apis.PermissionType
import com.cyvofen.android_dependencies.webview.apis.audiorecorder.recorder.Recorder
import com.cyvofen.android_dependencies.webview.apis.audiorecorder.recorder.RecorderException
import com.cyvofen.android_dependencies.webview.apis.audiorecorder.recorder.RecorderState
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import webapi.RegisterableApi

/**
 * 错误码
 * 1001 录音未授权
 * 1002 starting the recorder failed (RecorderException with code 1)
 * 1003 canceled: recording was stopped or destroyed while the permission was requested
 */
class AudioRecorderApi(val webView: AppWebView) : RegisterableApi(webView) {

    companion object {
        const val TAG = "Tag_AudioRecorder"

        const val ERROR_PERMISSION = 1001
        const val ERROR_RECORDER = 1002
        const val ERROR_CANCELED = 1003
    }

    /**
     * Holds one Recorder per id; entries are removed only by releaseRecorder.
     */
    private val recorders = ConcurrentHashMap<Int, Recorder>()
    /**
     * Holds whether each id is meant to be recording; entries are set to false but never removed.
     */
    private val recordingStates = ConcurrentHashMap<Int, Boolean>()

    override fun getModuleName(): String {
        return "capAudioRecorder"
    }
    override fun getApis(): Map<String, suspend (String?) -> ApiResult> {
        return mapOf(
            "requestRecorderPermission" to ::requestRecorderPermission,
            "startStreamingRecording" to ::startStreamingRecording,
            "stopRecording" to ::stopRecording,
            "destroy" to ::destroy,
            "resetAudioSessionConfig" to this::resetAudioSessionConfig,
        )
    }

    override fun onPause() {
        super.onPause()
        // Any recording ends when the host pauses; a later start builds a new Recorder for the id.
        releaseAllRecorders()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseAllRecorders()
    }

    private suspend fun requestRecorderPermission(data: String?): ApiResult {
        return try {
            val ok = PermissionType.Mic.requestPermission(webView.context)
            ApiResult(
                success = ok,
                errorCode = if (ok) null else ERROR_PERMISSION,
                errorMsg = if (ok) null else "录音未授权"
            )
        } catch (e: Exception) {
            // A thrown exception yields no errorCode, unlike a denial, which yields
            // ERROR_PERMISSION.
            ApiResult(false, errorMsg = "获取录音权限失败")
        }
    }

    private suspend fun resetAudioSessionConfig(data: String?): ApiResult {
        // Does nothing and always reports success.
        return ApiResult.success
    }

    private fun setRecordingState(id: Int, isRecording: Boolean) {
        recordingStates[id] = isRecording
    }

    private fun isRecording(id: Int): Boolean {
        // An id that was never set reads as not recording.
        return recordingStates[id] ?: false
    }

    // Parses the bridge arguments; malformed JSON is logged and treated as missing.
    private fun parseModel(data: String?): AudioRecorderModel? {
        if (data == null) return null
        return try {
            SerializationUtil.json.decodeFromString(AudioRecorderModel.serializer(), data)
        } catch (e: Exception) {
            Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
            null
        }
    }

    private suspend fun startStreamingRecording(data: String?): ApiResult {
        val model = parseModel(data)
        // Missing data, malformed JSON and an absent id all give the same "unknown id" failure.
        val id = model?.id ?: return ApiResult(false, errorMsg = "unknown id")

        // Set before the permission prompt so that stopRecording or destroy can clear it while the
        // prompt is open.
        setRecordingState(id, true)
        requestRecorderPermission(null).let { result ->
            if (!result.success) return result
        }

        // The flag was cleared during the prompt, so the start is abandoned with ERROR_CANCELED.
        if (!isRecording(id)) {
            return ApiResult(false, ERROR_CANCELED, "canceled")
        }

        val recorder = getRecorder(id)
        try {
            // Defaults are 16000 Hz, 16 bits and one channel; these values also feed the
            // timeLength calculation in sendAudioData.
            val sampleRate = model.sampleRate ?: 16_000
            val sampleBits = model.sampleBits ?: 16
            val numChannels = model.numChannels ?: 1
            val audioSource = toAudioSource(model.audioSource)
            // Only a channel count of exactly 2 selects stereo; every other count records mono.
            recorder.startRecording(
                audioSource = audioSource,
                sampleRate = sampleRate,
                channelConfig = if (numChannels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO,
                audioFormat = toCodec(model.codec, model.sampleBits),
                onData = { data ->
                    sendAudioData(data, recorder, sampleRate, sampleBits, numChannels, id)
                }
            )
        } catch (e: Exception) {
            return when {
                // Only a RecorderException with code 1 maps to ERROR_RECORDER; any other failure
                // returns just its message.
                e is RecorderException && e.code == 1 -> {
                    ApiResult(false, ERROR_RECORDER, e.message)
                }

                else -> ApiResult(false, errorMsg = e.message)
            }
        }

        return ApiResult.success
    }

    private suspend fun stopRecording(data: String?): ApiResult {
        val model = parseModel(data)
        val id = model?.id ?: return ApiResult(false, errorMsg = "unknown id")
        val recorder = getRecorder(id)

        // Cleared before stopping so that a start still waiting on permission sees the cancel.
        setRecordingState(id, false)

        try {
            recorder.stopRecording()
        } catch (e: Exception) {
            Logger.warn(TAG, "stopRecording failed: ${e}")
            return ApiResult(false, errorMsg = e.message)
        }

        return ApiResult.success
    }

    private fun toAudioSource(optionVal: String?): Int = when (optionVal) {
        "microphone" -> MediaRecorder.AudioSource.MIC
        "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
        "unprocessed" -> MediaRecorder.AudioSource.UNPROCESSED
        else -> MediaRecorder.AudioSource.DEFAULT
    }

    /**
     * Null or unknown codecs give PCM, 8-bit only when sampleBits is exactly 8, so null means
     * 16-bit. "mp3" uses ENCODING_MP3 on API 28 and later, and ENCODING_DEFAULT below that.
     */
    private fun toCodec(optionVal: String?, sampleBits: Int?): Int = when (optionVal) {
        "mp3" -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            AudioFormat.ENCODING_MP3
        } else {
            AudioFormat.ENCODING_DEFAULT
        }
        else -> if (sampleBits != 8) AudioFormat.ENCODING_PCM_16BIT else AudioFormat.ENCODING_PCM_8BIT
    }

    private suspend fun destroy(data: String?): ApiResult {
        val model = parseModel(data)
        val id = model?.id ?: return ApiResult(false, errorMsg = "unknown id")

        setRecordingState(id, false)
        // Removes the recorder, so a later call with this id creates a fresh one.
        releaseRecorder(id)
        return ApiResult.success
    }

    private fun releaseAllRecorders() {
        // Removing entries while iterating the key view of a ConcurrentHashMap does not throw.
        // One recorder failing to stop does not keep the others from being released.
        recorders.keys.forEach {
            try {
                releaseRecorder(it)
            } catch (e: Exception) {
                Logger.warn(TAG, "release recorder $it error: $e")
            }
        }
    }

    private fun releaseRecorder(id: Int) {
        // Removing first means a repeated release finds nothing and returns at once.
        val recorder = recorders.remove(id) ?: return
        try {
            recorder.clearListeners()
            recorder.stopRecording()
        } finally {
            // Runs even if stopping throws; the exception still reaches the caller.
            recorder.release()
        }
    }

    private fun getRecorder(id: Int): Recorder {
        recorders[id]?.let { return it }

        val newRecorder = Recorder(id)
        newRecorder.addListener { sendStateChange(id, it) }
        // If another thread inserted a recorder for this id first, that one is returned and the
        // new one is dropped.
        return recorders.putIfAbsent(id, newRecorder) ?: newRecorder
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun sendAudioData(data: ByteArray, recorder: Recorder, sampleRate: Int, sampleBits: Int, numChannels: Int, id: Int) {
        // Chunks that arrive while the recorder is not in the Recording state are discarded.
        if (recorder.state != RecorderState.Recording) {
            return
        }

        val byteLength = data.size
        // Gives the chunk's duration in seconds; for example, 32000 bytes at 16000 Hz, 16 bits (2
        // bytes) and mono give 32000 / 16000 / 2 / 1 = 1.0.
        val timeLength = byteLength.toDouble() / sampleRate / (sampleBits / 8) / numChannels
        val base64 = Base64.Default.encode(data)
        Logger.debug(TAG, "onData, byteLen: $byteLength")

        // The payload is a JavaScript object literal with unquoted keys and single-quoted strings,
        // not strict JSON; the Base64 alphabet contains no quote, so the string stays intact.
        dispatchEvent(
            "onStateChange", """
    {
        id: $id,
        status: 'recording',
        byteLength: $byteLength,
        timeLength: $timeLength,
        base64: '$base64',
    }
      """
        )
    }

    private fun sendStateChange(id: Int, state: RecorderState) {
        Logger.debug(TAG, "onStateChange, id: $id state: $state")
        // Each state maps to its own status; "recording" events from here carry no audio fields,
        // unlike those from sendAudioData.
        when (state) {
            RecorderState.Pending -> dispatchEvent("onStateChange", """{ id: $id, status: 'pending' }""")
            RecorderState.Starting -> dispatchEvent("onStateChange", """{ id: $id, status: 'starting' }""")
            RecorderState.Recording -> dispatchEvent("onStateChange", """{ id: $id, status: 'recording' }""")
            RecorderState.Finished -> dispatchEvent("onStateChange", """{ id: $id, status: 'finished' }""")
        }
    }

}
