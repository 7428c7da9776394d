/*
 * Serves as the entry container: it starts on the splash route and runs on the engine that the
 * audio service plugin supplies. New intents are routed over the native channel. When the
 * method-name extra equals the login marker, the login route is pushed with clearTasks set,
 * together with any decoded JSON arguments. A launcher intent instead asks the Flutter side to
 * check login.
 */
package com.cyvofen.android_dependencies.activity

import android.content.Context
import android.content.Intent
import app.lifecycle.AppContextHolder
import app.lifecycle.RouteNames
import app.serialization.Logger
import app.serialization.SerializationUtil
import com.ryanheise.audioservice.AudioServicePlugin
import io.flutter.embedding.engine.FlutterEngine
import kotlinx.serialization.decodeFromString

open class FlutterMainActivity : FlutterBaseActivity(){
  override fun getUrl(): String {
    return RouteNames.SPLASH_PAGE
  }

  override fun provideFlutterEngine(context: Context): FlutterEngine {
    return AudioServicePlugin.getFlutterEngine(context)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    if (intent.getStringExtra(EXTRA_METHOD_NAME) == NAVIGATE_LOGIN) {
      val args = intent.getStringExtra(EXTRA_ARGS)
      val channel = AppContextHolder.nativeChannel
      // A decode failure is only logged and leaves argsMap null, so the push still goes out with
      // just the route and clearTasks.
      var argsMap: Map<String, Any>? = null
      if (!args.isNullOrEmpty()) {
        try {
          argsMap = SerializationUtil.json.decodeFromString<Map<String, Any>>(args)
        } catch (e: Exception) {
          Logger.error("Tag_SerializationUtil", "fromJson err: $e")
        }
      }
      // With map plus, the right side wins on duplicate keys, so an argument named route or
      // clearTasks overrides the defaults.
      channel.invokeMethod("pushFlutter", mapOf("route" to RouteNames.LOGIN_PAGE, "clearTasks" to true) + (argsMap ?: emptyMap()))
    } else if (isLauncherIntent(intent)) {
      AppContextHolder.nativeChannel.invokeMethod("checkLogin", null)
    }
  }

  fun isLauncherIntent(intent: Intent): Boolean {
    // The check requires both the MAIN action and a LAUNCHER category.
    return intent.action == Intent.ACTION_MAIN && intent.categories.any { it == Intent.CATEGORY_LAUNCHER }
  }

  companion object {
    const val TAG = "Tag_FlutterMainActivity"

    const val EXTRA_METHOD_NAME = "extra_method_name"
    const val EXTRA_ARGS = "extra_args"
    const val NAVIGATE_LOGIN = "navigate_login"
  }
}
