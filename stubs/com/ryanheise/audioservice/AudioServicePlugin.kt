// Stand-in for audio_service's AudioServicePlugin (Flutter's audio plugin), which no registry
// serves: only the members that the app calls. It hands out the engine cached under its id,
// creating one when none is cached yet.
package com.ryanheise.audioservice

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

object AudioServicePlugin {
    /** Set on the intent that the media notification starts the app's activity with. */
    const val EXTRA_FROM_NOTIFY = "com.ryanheise.audioservice.FROM_NOTIFY"

    private var flutterEngineId = "audio_service_engine"
    private var hybridApp = false

    @JvmStatic
    fun setFlutterEngineId(id: String) {
        flutterEngineId = id
    }

    @JvmStatic
    fun setHybridApp(hybrid: Boolean) {
        hybridApp = hybrid
    }

    @JvmStatic
    @Synchronized
    fun getFlutterEngine(context: Context): FlutterEngine {
        // Unlike audio_service, which also starts the Dart entrypoint on an engine it creates,
        // this only creates and caches the engine.
        return FlutterEngineCache.get(flutterEngineId)
            ?: FlutterEngine(context.applicationContext).also { FlutterEngineCache.put(flutterEngineId, it) }
    }
}
