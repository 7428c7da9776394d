/*
 * Handles calls arriving on a Flutter method channel and turns each method name into a native
 * action. These actions include checking for an open index screen, replacing its tabs, shutting
 * the app down, storing environment and app configuration, running a grey-test check,
 * pre-initialising the Umeng SDK and forwarding a login request. JSON payloads are decoded with
 * SerializationUtil.json, and a decode failure is logged and treated as null. Open activities come
 * from ActivityTracker, and decoded configuration is stored in AppContextHolder for other code to
 * read.
 */
package com.cyvofen.android_dependencies.common

import android.app.Activity
import android.app.Application

import com.cyvofen.android_dependencies.BaseActivity
import com.cyvofen.android_dependencies.activity.IndexActivity
import com.cyvofen.android_dependencies.update.GreyTestHelper
import com.cyvofen.android_dependencies.webview.WebViewActivity
import com.cyvofen.android_dependencies.webview.apis.payment.PaymentApi
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import com.cyvofen.android_dependencies.webview.types.models.AppConfig
import com.cyvofen.android_dependencies.webview.types.models.EnvConfig
import com.cyvofen.android_dependencies.webview.types.models.TabConfig
import com.umeng.commonsdk.UMConfigure

import app.lifecycle.ActivityTracker
import app.lifecycle.AppContextHolder

import app.serialization.Logger
import app.serialization.SerializationUtil

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

import kotlin.system.exitProcess

/**
 * The application is kept as the Context for payment registration and Umeng pre-initialisation.
 */
class FlutterMethodHandler(private val application: Application) : MethodChannel.MethodCallHandler{
    companion object {
        private const val TAG = "Tag_FlutterMethodHandler"
        /**
         * Pause between finishing every activity in exitApp and killing the process, so the queued
         * finish work on the main thread gets time to run.
         */
        private const val DELAY_MILLIS = 500L
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        Logger.debug(TAG, "nativeChannel method: ${methodCall.method} args: ${methodCall.arguments}")
        when (methodCall.method) {
            "isNativePageExist" -> {
                // The unchecked cast yields null for a non-map argument, which leaves targetClass
                // null.
                val arg = methodCall.arguments as? Map<String, String>
                // Only the name "Index" maps to a class, so any other or missing name passes null
                // to findActivity.
                val targetClass = when(arg?.get("name")) {
                    "Index" -> IndexActivity::class.java
                    else -> null
                }
                result.success(null != ActivityTracker.findActivity(targetClass))
            }
            "refreshIndexTabs" -> {
                val targetClass = IndexActivity::class.java
                val activity =  ActivityTracker.findActivity(targetClass)
                // When no IndexActivity is open, this call does nothing.
                activity?.run {
                    // The payload is expected as a JSON array string; a null argument becomes the
                    // text "null", which fails to decode here.
                    val stringParam = methodCall.arguments.toString()
                    val resp = try {
                        SerializationUtil.json.decodeFromString<List<TabConfig>>(stringParam)
                    } catch (e: Exception) {
                        Logger.error("Tag_SerializationUtil", "fromJsonList err: $e")
                        null
                    }
                    // An unparsable payload leaves the tabs as they are.
                    resp?.let { submitTabs(it) }
                }
            }
            "exitApp" -> {
                // Runs on the main dispatcher because finishing activities and clearing WebView
                // caches belong on the UI thread.
                CoroutineScope(Dispatchers.Main).launch {
                    val arg = methodCall.arguments as? Map<String, Any?>
                    // Only a Boolean true enables clearing; a missing key or the string "true"
                    // does not.
                    val clearWebViewCache = arg?.get("clearWebViewCache") == true
                    ActivityTracker.forEachActivity {
                        if (clearWebViewCache ) {
                            if (it is WebViewActivity) {
                                it.getAppWebView()?.run {
                                    // Passing true also removes the WebView's cached files on
                                    // disk.
                                    clearCache(true)
                                }
                            }
                        }
                        it.finish()
                    }
                    delay(DELAY_MILLIS)
                    // Exit code 0 ends the process, so no code after this runs.
                    exitProcess(0)
                }
            }
            "injectEnv" -> {
                val stringParam = methodCall.arguments?.toString()
                val resp = stringParam?.let {
                    try {
                        SerializationUtil.json.decodeFromString<EnvConfig>(it)
                    } catch (e: Exception) {
                        Logger.error("Tag_SerializationUtil", "fromJson err: $e")
                        null
                    }
                }
                // Assigned even when decoding fails, so a bad or missing payload clears any
                // earlier envConfig.
                AppContextHolder.envConfig = resp
                AppContextHolder.envConfig?.run {
                    // Payment registration happens only when the decoded config carries a wxAppId.
                    wxAppId?.let { PaymentApi.register(application, it) }
                }
            }
            "injectAppCommon" -> {
                val stringParam = methodCall.arguments?.toString()
                val resp = stringParam?.let {
                    try {
                        SerializationUtil.json.decodeFromString<AppConfig>(it)
                    } catch (e: Exception) {
                        Logger.error("Tag_SerializationUtil", "fromJson err: $e")
                        null
                    }
                }
                // As with envConfig, an undecodable payload resets appConfig to null.
                AppContextHolder.appConfig = resp
            }

            "checkGreyTest" -> {
                val resumedActivity =
                    ActivityTracker.resumedActivity?.get() as? Activity

                // With no resumed activity, or one that is not a BaseActivity, the check is
                // skipped.
                if (resumedActivity is BaseActivity) {
                    val stringParam = methodCall.arguments?.toString()
                    val resp = stringParam?.let {
                        try {
                            SerializationUtil.json.decodeFromString<ApiResult>(it)
                        } catch (e: Exception) {
                            Logger.error("Tag_SerializationUtil", "fromJson err: $e")
                            null
                        }
                    }
                    // resp is null when the payload is absent or undecodable, and is passed on
                    // unchanged.
                    GreyTestHelper.checkGreyTest(resumedActivity, resp)
                }
            }
            "preInit" -> {
                // appkey and channel are read from map arguments, and either one is null if
                // absent.
                UMConfigure.preInit(
                    application,
                    methodCall.argument<String>("appkey"),
                    methodCall.argument<String>("channel")
                )
                result.success(true)
            }
            "nativeToLogin" -> {
                val arg = methodCall.arguments as? Map<String, Any?>
                // arg is null when the arguments are not a map.
                AppContextHolder.nativeToLogin(arg)
            }
        }
    }
}
