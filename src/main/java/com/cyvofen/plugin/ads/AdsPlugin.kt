/*
 * Bridges the Flutter method channel "ads" to native device-identifier lookups. Attaching to an
 * engine registers this object as the channel handler, and activity attach or reattach replaces a
 * weak reference to the current activity. onMethodCall switches on the method name and hands the
 * Result, along with the activity or its reference, to a helper. Unknown names get notImplemented.
 */
package com.cyvofen.plugin.ads

import android.app.Activity
import android.os.Build
import device.identifier.HwIdentifierHelper
import device.identifier.OaidHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference

/** AdsPlugin */
class AdsPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  /**
   * Weak so the plugin does not keep a destroyed activity alive; it is null before the first
   * attach, and it is passed on unchanged even if its activity is gone.
   */
  private var actRef: WeakReference<Activity>? = null

  /**
   * Built on the first "getIds" call and reused for every later one.
   */
  private val oaidHelper: OaidHelper by lazy {
    OaidHelper()
  }

  private val TAG = "AdsPlugin"

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ads")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Drops the old referent before a reattach after a configuration change replaces it.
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

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("${Build.VERSION.RELEASE}")
      }
      "getIds" -> {
        // The arguments must be a map, and each of "oaid", "vaid" and "aaid" must hold a Boolean,
        // since a missing key or another type makes the casts below throw.
        val ids = call.arguments as Map<*, *>
        val act = actRef?.get()

        oaidHelper.fetchIds(
            act,
            result,
            ids["oaid"] as Boolean,
            ids["vaid"] as Boolean,
            ids["aaid"] as Boolean
        )
      }
      "getAndroidId" -> {
        HwIdentifierHelper.getAndroidId(actRef, result)
      }
      "getIdentifier" -> {
        IdentifierHelper.getAdvertisingIdInfo(actRef, result)
      }
      "isHarmonyOS" -> {
        HwIdentifierHelper.isHarmonyOs(result)
      }
      "verifyAdId" -> {
        IdentifierHelper.verifyAdId(actRef, call, result)
      }
      else -> {
        // Names not listed above, for example "getOaid", end here.
        result.notImplemented()
      }
    }
  }
}
