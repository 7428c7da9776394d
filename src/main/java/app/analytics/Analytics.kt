/*
 * Builds a name, type and extra map and invokes the native channel's logEvent method with it,
 * posting to the main handler when called from another thread. report and track are shorthands
 * through the single shared instance that send bridge data as custom api_error events.
 */
package app.analytics

import android.os.Looper
import app.lifecycle.AppContextHolder

/**
 * Events for the Flutter side's analytics, sent over the native channel as "logEvent".
 */
class Analytics private constructor() {

    fun logEvent(name: String, type: String, extra: Map<String, Any?>) {
        val args = mapOf("name" to name, "type" to type, "extra" to extra)
        // The channel must be called on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppContextHolder.mainHandler.post { AppContextHolder.nativeChannel.invokeMethod("logEvent", args) }
        } else {
            AppContextHolder.nativeChannel.invokeMethod("logEvent", args)
        }
    }

    companion object {
        val instance = Analytics()

        /**
         * Error reports of the bridge modules, e.g. mapOf("api" to "capAudioPlayer.addRoar", "error" to ...).
         */
        fun report(data: Map<String, Any?>) {
            instance.logEvent(name = "api_error", type = "custom_event", extra = data)
        }

        /**
         * Same as report, so tracked data also goes out named api_error.
         */
        fun track(data: Map<String, Any?>) = report(data)
    }
}
