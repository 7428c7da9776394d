// Stand-in for FlutterBoost: it creates and caches the shared engine, keeps the top activity, and
// hands routes to the app's delegate. The Dart side's pushes of native routes come in through
// getPlugin().delegate, as FlutterBoost's own plugin hands them on.
package com.idlefish.flutterboost

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

class FlutterBoost private constructor() {
    fun interface Callback {
        fun onStart(engine: FlutterEngine)
    }

    class FlutterBoostPlugin(val delegate: FlutterBoostDelegate)

    private var plugin: FlutterBoostPlugin? = null
    private var topActivity: Activity? = null

    val engine: FlutterEngine? get() = FlutterEngineCache.get(ENGINE_ID)

    /**
     * Unlike FlutterBoost, which starts the engine's Dart entry point during setup, this stub runs
     * no Dart code; it only creates and caches the engine.
     */
    fun setup(application: Application, delegate: FlutterBoostDelegate, callback: Callback?, options: FlutterBoostSetupOptions) {
        val engine = engine ?: FlutterEngine(application).also { FlutterEngineCache.put(ENGINE_ID, it) }
        plugin = FlutterBoostPlugin(delegate)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { topActivity = activity }
            override fun onActivityStarted(activity: Activity) { topActivity = activity }
            override fun onActivityResumed(activity: Activity) { topActivity = activity }
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) { if (topActivity === activity) topActivity = null }
        })
        callback?.onStart(engine)
    }

    fun getPlugin(): FlutterBoostPlugin = checkNotNull(plugin) { "FlutterBoost is not set up" }

    /**
     * Throws when no activity is known, whereas FlutterBoost's currentActivity returns the field
     * as it is, null included.
     */
    fun currentActivity(): Activity = checkNotNull(topActivity) { "no activity" }

    /** Opens a Flutter page, through the delegate's pushFlutterRoute. */
    fun open(options: FlutterBoostRouteOptions) {
        getPlugin().delegate.pushFlutterRoute(options)
    }

    companion object {
        const val ENGINE_ID = "flutter_boost_default_engine"
        private val INSTANCE = FlutterBoost()

        @JvmStatic
        fun instance() = INSTANCE
    }
}
