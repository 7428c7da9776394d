/*
 * Bridges the Flutter method channel "common" to window and display operations on the current
 * activity: reading, setting or clearing the navigation bar color, checking for a navigation bar
 * and reading the orientation. Activity lifecycle callbacks keep a weak reference, and
 * onMethodCall resolves it before dispatching. With no live activity every call, known or not,
 * fails with error code "-1".
 */
package com.cyvofen.plugin.common

import android.app.Activity
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import app.orientation.OrientationDetector
import navigation.NavigationBarHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference

/** CommonPlugin */
class CommonPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  /**
   * Weak so a destroyed activity can be collected, and replaced on each attach or reattach.
   */
  private var actRef: WeakReference<Activity>? = null

  private val TAG = "CommonPlugin"

  /**
   * Created on the first "currentOrientation" call and reused afterwards.
   */
  private val orientationReader: OrientationDetector by lazy {
    OrientationDetector()
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "common")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    actRef?.clear()
    actRef = WeakReference(binding.activity)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onDetachedFromActivity() {
    // nothing to do
  }

  /**
   * Window.navigationBarColor needs API 21 (Lollipop).
   */
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  override fun onMethodCall(call: MethodCall, result: Result) {
    val act = actRef?.get()
    // This check runs before the switch, so even "getPlatformVersion" fails without an activity,
    // and unknown names get this error instead of notImplemented.
    if (act == null) {
      result.error("-1", "no act found", null)
      return
    }

    when (call.method) {
      "getPlatformVersion" -> {
        // The version is sent as "Android " plus the release, for example "Android 13".
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "setNavigationBarColor" -> {
        val color: String? = call.argument("color")
        // A missing color falls back to white; a string Color.parseColor cannot read makes it
        // throw before success is sent.
        act.window?.navigationBarColor = Color.parseColor(color ?: "#ffffff")
        result.success(null)
      }
      "getNavigationBarColor" -> {
        // With no window a null color is passed to toHexString.
        result.success(NavigationBarHelper.toHexString(act.window?.navigationBarColor))
      }
      "transparentNaviBar" -> {
        // The current color is captured before it changes, so the caller can restore it later.
        // With no window, opaque white is reported.
        val currentColorStr = NavigationBarHelper.toHexString(act.window?.navigationBarColor ?: Color.WHITE)
        NavigationBarHelper.makeTransparent(act)
        result.success(currentColorStr)
      }
      "clearTransparentNaviBar" -> {
        val color: String? = call.argument("color")
        // Parse or set failures are swallowed, so this call always reports success.
        try {
          NavigationBarHelper.setBarColor(act, Color.parseColor(color ?: "#ffffff"))
        } catch (ignored: Exception) {
        }
        result.success(null)
      }
      "hasNavigationBar" -> {
        result.success(NavigationBarHelper.hasNavigationBar(act))
      }
      "currentOrientation" -> {
        // Sends the name of the detected orientation.
        result.success(orientationReader.detectOrientation(act).name)
      }
      else -> {
        result.notImplemented()
      }
    }
  }
}
