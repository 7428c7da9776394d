// Stand-in for FlutterBoost: the container activity of a Flutter page. It draws nothing; it
// takes the engine, lets the subclass configure it, and attaches the engine's plugins to itself
// while it lives, as FlutterBoost's container does.
package com.idlefish.flutterboost.containers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import java.io.Serializable

open class FlutterBoostActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = provideFlutterEngine(this)
            ?: FlutterEngineCache.get(intent.getStringExtra(EXTRA_CACHED_ENGINE_ID) ?: FlutterBoost.ENGINE_ID)
        flutterEngine = engine
        // With no provided or cached engine this stub runs on with none attached, whereas
        // Flutter's activity delegate throws an IllegalStateException when the cached engine id is
        // not in the cache.
        engine?.let {
            configureFlutterEngine(it)
            it.activityControlSurface.attachToActivity(this)
        }
    }

    override fun onDestroy() {
        flutterEngine?.activityControlSurface?.detachFromActivity()
        super.onDestroy()
    }

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) = Unit

    open fun getUrl(): String = intent.getStringExtra(EXTRA_URL) ?: ""

    class CachedEngineIntentBuilder(private val activityClass: Class<out FlutterBoostActivity>) {
        private var backgroundMode = FlutterActivityLaunchConfigs.BackgroundMode.opaque
        private var destroyEngineWithActivity = false
        private var uniqueId: String? = null
        private var url: String? = null
        private var urlParams: Map<String, Any>? = null

        fun backgroundMode(mode: FlutterActivityLaunchConfigs.BackgroundMode) = apply { backgroundMode = mode }
        fun destroyEngineWithActivity(destroy: Boolean) = apply { destroyEngineWithActivity = destroy }
        fun uniqueId(uniqueId: String?) = apply { this.uniqueId = uniqueId }
        fun url(url: String?) = apply { this.url = url }
        fun urlParams(params: Map<String, Any>?) = apply { urlParams = params }

        fun build(context: Context): Intent = Intent(context, activityClass)
            .putExtra(EXTRA_CACHED_ENGINE_ID, FlutterBoost.ENGINE_ID)
            .putExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, destroyEngineWithActivity)
            .putExtra(EXTRA_BACKGROUND_MODE, backgroundMode.name)
            .putExtra(EXTRA_UNIQUE_ID, uniqueId)
            .putExtra(EXTRA_URL, url)
            .putExtra(EXTRA_URL_PARAM, urlParams?.let { HashMap(it) } as Serializable?)
    }

    companion object {
        const val EXTRA_CACHED_ENGINE_ID = "cached_engine_id"
        const val EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity"
        const val EXTRA_BACKGROUND_MODE = "background_mode"
        const val EXTRA_UNIQUE_ID = "unique_id"
        const val EXTRA_URL = "url"
        const val EXTRA_URL_PARAM = "url_param"
    }
}
