/*
 * Runs one Android AudioRecord, reads PCM chunks on an IO coroutine and passes each chunk to a
 * callback on the main thread. Every state change goes through updateState, which also calls the
 * registered listeners. The volatile recording flag is shared between the caller and the read
 * loop, and stopRecording clears it to end the loop. release stops recording, drops the listeners
 * and frees the AudioRecord.
 */
package com.cyvofen.android_dependencies.webview.apis.audiorecorder.recorder

import android.media.AudioRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.serialization.Logger

class Recorder(val id: Int) {
    companion object {
        const val TAG = "Tag_Recorder"
    }

    /**
     * Starts as Finished; failures move it to Pending, and both states allow a new start.
     */
    var state: RecorderState = RecorderState.Finished
        private set

    private val listeners = mutableSetOf<(RecorderState) -> Unit>()
    fun addListener(listener: (RecorderState) -> Unit) {
        listeners.add(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * Listeners are cleared first, so the stop inside release notifies nobody; finally frees the
     * native recorder even if stopping throws.
     */
    fun release() {
        Logger.debug(TAG, "destroy")
        try {
            clearListeners()
            stopRecording()
        } finally {
            audioRecord?.release()
        }
        // Clearing the field makes the next startRecording build a fresh AudioRecord.
        audioRecord = null
    }

    fun removeListener(listener: (RecorderState) -> Unit) {
        listeners.remove(listener)
    }

    private var audioRecord: AudioRecord? = null

    @Volatile
    private var recording = false

    private fun updateState(state: RecorderState) {
        this.state = state
        listeners.forEach { it(state) }
    }

    @Throws(RecorderException::class)
    fun startRecording(
        audioSource: Int,
        sampleRate: Int,
        channelConfig: Int,
        audioFormat: Int,
        onData: (ByteArray) -> Unit
    ) {
        Logger.debug(TAG, "startRecording")
        // A second start is refused only while Starting or Recording, with code 1.
        if (state == RecorderState.Recording || state == RecorderState.Starting) {
            throw RecorderException(1, "录音中, 请先结束录音")
        }
        updateState(RecorderState.Starting)

        try {
            // 最小buffer
            val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            // The AudioRecord is built once and reused; later calls' source, rate, channel and
            // format are ignored until release, or a failed start, clears it.
            val record = audioRecord ?: AudioRecord(
                audioSource,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            ).also { audioRecord = it }

            record.startRecording()
            // Set before the loop is launched; otherwise the loop could see false and exit at
            // once.
            recording = true
            CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                val buffer = ByteArray(bufferSize)
                try {
                    while (recording) {
                        // A negative result is an error code; it is logged and the loop keeps
                        // reading.
                        val readSize = record.read(buffer, 0, bufferSize)
                        if (readSize > 0) {
                            // Only the bytes of this read go out.
                            withContext(Dispatchers.Main) { onData.invoke(buffer.copyOf(readSize)) }
                        }
                        if (readSize < 0) {
                            Logger.warn(TAG, "recording error: $readSize")
                        }
                    }
                } catch (e: Exception) {
                    Logger.warn(TAG, "start record error: $e")
                    // This runs on the IO thread, so listeners may be called off the main thread
                    // here.
                    updateState(RecorderState.Pending)
                }
            }
            // Recording is reported as soon as the loop is launched, possibly before the first
            // read.
            updateState(RecorderState.Recording)
        } catch (e: Exception) {
            // Any setup failure leaves state Pending and surfaces as the default RecorderException
            // with code 0. The failed AudioRecord is dropped, so the next start builds a new one.
            audioRecord?.release()
            audioRecord = null
            updateState(RecorderState.Pending)
            throw RecorderException()
        }
    }

    fun stopRecording() {
        // Does nothing if nothing was started or recording has already stopped.
        if (audioRecord == null || !recording) {
            return
        }
        Logger.debug(TAG, "stopRecording")
        recording = false
        // AudioRecord.stop throws on an uninitialized recorder, so that case reports Pending
        // instead.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            updateState(RecorderState.Pending)
        } else {
            audioRecord?.stop()
            updateState(RecorderState.Finished)
        }
    }

}
