/*
 * Wraps the FlutterBoost container activity so that each overridden lifecycle callback logs under
 * one tag before it delegates to the superclass. It also closes any instance created from an
 * intent that only brought an existing task to the front. Subclasses keep this behaviour by
 * calling super.
 */
package com.cyvofen.android_dependencies.activity

import android.content.Intent
import android.os.Bundle
import app.serialization.Logger
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterBaseActivity : FlutterBoostActivity() {

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    Logger.debug(TAG, "configureFlutterEngine")
    super.configureFlutterEngine(flutterEngine)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    Logger.debug(TAG, "onCreate")
    super.onCreate(savedInstanceState)

    // A nonzero bitwise result means the brought-to-front flag is set, so this new instance
    // finishes right after the base setup instead of staying on the stack.
    if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
      finish()
    }
  }

  override fun onDestroy() {
    Logger.debug(TAG, "onDestroy")
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    Logger.debug(TAG, "onNewIntent")
    super.onNewIntent(intent)
  }

  override fun onResume() {
    Logger.debug(TAG, "onResume")
    super.onResume()
  }

  companion object {
    const val TAG = "Tag_FlutterBaseActivity"
  }
}
