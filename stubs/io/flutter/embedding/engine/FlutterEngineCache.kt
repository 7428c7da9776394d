// Stand-in for the Flutter embedding: engines kept by id, as FlutterBoost and audio_service share one.
package io.flutter.embedding.engine

object FlutterEngineCache {
    private val engines = HashMap<String, FlutterEngine>()

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun put(engineId: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(engineId) else engines[engineId] = engine
    }
}
