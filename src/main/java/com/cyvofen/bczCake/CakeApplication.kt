/*
 * The application class: it names MainActivity as the activity class for the base class, loads a
 * native library, sets the primary palette color and starts a main-thread monitor. Each stall the
 * monitor reports is posted to the main handler and logged as a "freeze_detection" analytics event
 * with its cost and stack trace.
 */
package com.cyvofen.bczCake

import android.graphics.Color
import androidx.compose.runtime.internal.StabilityInferred
import app.analytics.Analytics
import app.lifecycle.AppContextHolder
import app.lifecycle.ColorPalette
import app.serialization.Logger
import com.cyvofen.android_dependencies.AbsApplication
import com.cyvofen.android_dependencies.utils.MainThreadMonitor
import com.idlefish.flutterboost.containers.FlutterBoostActivity

@StabilityInferred(parameters = 0)
class CakeApplication : AbsApplication() {
    override fun getActivityClass(): Class<out FlutterBoostActivity> = MainActivity::class.java

    override fun onCreate() {
        super.onCreate()
        Logger.debug(TAG, "onCreate")

        // Throws UnsatisfiedLinkError if the library is not packaged, which stops onCreate here.
        System.loadLibrary("msaoaidsec")
        ColorPalette.INSTANCE.setPrimaryColor(Color.parseColor("#FF862F"))

        MainThreadMonitor.start(
            callback = { cost, stacktrace ->
                onMainThreadBlocked(cost, stacktrace)
            }
        )
    }


    override fun onTerminate() {
        super.onTerminate()

        // Android calls onTerminate only in emulated processes, so on devices the monitor runs for
        // the whole process.
        MainThreadMonitor.stop()
    }

    companion object {
        const val TAG = "Tag_CakeApplication"

        private fun onMainThreadBlocked(cost: Long, stacktrace: String) {
            // The report is posted to the main thread, so it runs only once the blocked main
            // thread is free again.
            AppContextHolder.mainHandler.post { reportFreezeEvent(cost, stacktrace) }
        }

        private fun reportFreezeEvent(cost: Long, stacktrace: String) {
            Analytics.instance.logEvent(
                name = "freeze_detection",
                type = "custom_event",
                extra = mapOf(
                    "cost" to cost,
                    "stacktrace" to stacktrace
                )
            )
        }
    }
}
