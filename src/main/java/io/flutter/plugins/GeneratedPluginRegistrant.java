/*
 * Adds each plugin to the engine's plugin registry inside its own try block. A plugin that throws
 * while being created or added is logged, and the rest still register. Plugins are added in the
 * order written, the ads plugin first.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine; the engine calls it when it is created.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.cyvofen.plugin.ads.AdsPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin ads, com.cyvofen.plugin.ads.AdsPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.cyvofen.plugin.common.CommonPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin common, com.cyvofen.plugin.common.CommonPlugin", e);
    }
  }
}
