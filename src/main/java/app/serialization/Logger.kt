/*
 * Routes tagged log messages either to Android's Log or, when enabled is true, to the native
 * channel method "log", which receives the level letter and a "[TAG]    msg" string.
 */
package app.serialization

import android.os.Looper
import android.util.Log
import app.lifecycle.AppContextHolder

object Logger {
    var enabled = true

    fun debug(TAG: String, msg: String) {
        log("D", TAG, msg);
    }

    fun warn(TAG: String, msg: String) {
        log("W", TAG, msg);
    }

    fun error(TAG: String, msg: String) {
        log("E", TAG, msg);
    }

    fun log(level: String, TAG: String, msg: String) {
        if (!enabled) {
            // With enabled false, the message goes to Log by its level letter and the method stops
            // here; unknown letters log at debug level.
            when (level) {
                "D" -> Log.d(TAG, msg)
                "E" -> Log.e(TAG, msg)
                "W" -> Log.w(TAG, msg)
                else -> Log.d(TAG, msg)
            }
            return
        }

        // The bridge must be called on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, the call is queued on the main handler, so it runs after this
            // method has returned.
            AppContextHolder.mainHandler.post {
                sendToBridge(level, TAG, msg)
            }
        } else {
            sendToBridge(level, TAG, msg);
        }
    }

    fun sendToBridge(level: String, TAG: String, msg: String) {
        AppContextHolder.nativeChannel.invokeMethod(
            "log", mapOf(
                "level" to level, "msg" to "[${TAG}]    ${msg}"
            )
        )
    }
}
