/*
 * Detects main-thread stalls by hooking the main Looper's message logging. When a message dispatch
 * starts, a coroutine on the Default dispatcher begins polling the elapsed time, and it is
 * cancelled when the matching finish marker arrives. While one dispatch runs past the threshold,
 * each poll logs the elapsed milliseconds and the main thread's stack trace and passes both to the
 * callback. Monitoring runs only between start and stop, and stop removes the logger and cancels
 * the current poller.
 */
package com.cyvofen.android_dependencies.utils

import android.os.Looper
import app.serialization.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object MainThreadMonitor {

    const val TAG = "Tag_MainThreadMonitor"

    @Volatile
    private var running = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var monitorJob: Job? = null

    fun start(
        threshold: Long = 1000L,
        interval: Long = threshold / 2,
        callback: ((Long, String) -> Unit)? = null
    ) {
        // A repeated start while running is ignored, so the first call's threshold, interval and
        // callback stay in effect.
        if (running) return
        running = true
        Looper.getMainLooper().setMessageLogging { message ->
            // The main Looper logs these markers before and after dispatching each message
            if (message.startsWith(">>>>> Dispatching")) {
                val startTime = System.currentTimeMillis()
                // This drops any poller left over from an earlier dispatch before a new one is
                // tracked from this start time.
                monitorJob?.cancel()
                monitorJob = scope.launch {
                    monitorLoop(startTime, threshold, interval, callback)
                }
            } else if (message.startsWith("<<<<< Finished")) {
                monitorJob?.cancel()
            }
        }
    }

    fun stop() {
        if (!running) return
        running = false
        Looper.getMainLooper().setMessageLogging(null)
        monitorJob?.cancel()
    }

    fun mainThreadStackTrace(): String {
        return buildString {
            Looper.getMainLooper().thread.stackTrace.forEach {
                append(it.toString())
                append("\n")
            }
        }
    }

    private suspend fun monitorLoop(
        startTime: Long,
        threshold: Long,
        interval: Long,
        callback: ((Long, String) -> Unit)?
    ) {
        // The loop ends when stop clears the flag, or at the delay when the finish marker cancels
        // the job.
        while (running) {
            val elapsed = System.currentTimeMillis() - startTime
            if (elapsed >= threshold) {
                Logger.warn(TAG, "主线程卡顿! 耗时: $elapsed ms")
                Logger.warn(TAG, "卡顿堆栈:\n ${mainThreadStackTrace()}")
                val stackTrace = mainThreadStackTrace()
                callback?.invoke(elapsed, stackTrace)
            }
            delay(interval)
        }
    }
}
