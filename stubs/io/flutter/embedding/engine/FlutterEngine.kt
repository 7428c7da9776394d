// Stand-in for the Flutter embedding: an engine with no Dart VM. It carries the in-process
// messenger and the plugin registry, and, like Flutter's engine, registers the app's plugins
// through the project's io.flutter.plugins.GeneratedPluginRegistrant when it is created.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.Log
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext ?: context)
    val activityControlSurface: PluginRegistry get() = plugins

    init {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, this)
        } catch (e: Exception) {
            Log.e("GeneratedPluginRegister", "Tried to automatically register plugins with FlutterEngine ($this) but could not find or invoke the GeneratedPluginRegistrant.", e)
        }
    }

    inner class PluginRegistry(private val appContext: Context) {
        private val registered = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
        private var binding: ActivityPluginBinding? = null

        fun add(plugin: FlutterPlugin) {
            if (registered.containsKey(plugin.javaClass)) return
            registered[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(appContext, dartExecutor.binaryMessenger))
            binding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun attachToActivity(activity: Activity) {
            binding?.let { detachFromActivity() }
            val newBinding = ActivityPluginBinding(activity)
            binding = newBinding
            registered.values.forEach { (it as? ActivityAware)?.onAttachedToActivity(newBinding) }
        }

        /**
         * Unlike Flutter's registry, which only notifies plugins when an activity is attached,
         * this calls onDetachedFromActivity on every ActivityAware plugin even when no binding is
         * set.
         */
        fun detachFromActivity() {
            binding = null
            registered.values.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
        }
    }
}
