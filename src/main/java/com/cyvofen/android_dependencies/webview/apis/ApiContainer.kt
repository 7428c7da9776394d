/*
 * Builds a table of JavaScript-callable handlers from a fixed list of API modules and passes
 * lifecycle events on to each module. registerApis walks every module and adds a canIUse entry
 * plus each function from getApis to handlers. Each handler unpacks the JSON argument array, calls
 * the module function, and turns a thrown exception into a failed ApiResult. onStart, onStop and
 * onDestroy call the same-named method on every module.
 */
package com.cyvofen.android_dependencies.webview.apis

import app.serialization.Logger
import app.serialization.SerializationUtil
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.apis.appinfo.AppInfoApi
import com.cyvofen.android_dependencies.webview.apis.audioplayer.AudioPlayerApi
import com.cyvofen.android_dependencies.webview.apis.audiorecorder.AudioRecorderApi
import com.cyvofen.android_dependencies.webview.apis.biz.BizApi
import com.cyvofen.android_dependencies.webview.apis.cache.CacheApi
import com.cyvofen.android_dependencies.webview.apis.image.ImageApi
import com.cyvofen.android_dependencies.webview.apis.payment.PaymentApi
import com.cyvofen.android_dependencies.webview.apis.system.SystemApi
import com.cyvofen.android_dependencies.webview.apis.videoplayer.VideoPlayerApi
import com.cyvofen.android_dependencies.webview.apis.wechat.WeChatApi
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import jsbridge.JsHandler
import kotlinx.serialization.decodeFromString
import webapi.RegisterableApi

class ApiContainer(appWebView: AppWebView) {

    companion object {
        const val TAG = "Tag_ApiContainer"
    }

    /**
     * Keys are "moduleName_funcName". A later registration with the same key replaces the earlier
     * one, so a module whose getApis returns "canIUse" overrides the built-in entry added just
     * before it.
     */
    val handlers = HashMap<String, JsHandler>()

    /**
     * The order of this list sets both the registration order and the order in which the lifecycle
     * calls reach the modules.
     */
    val apis: List<RegisterableApi> = listOf(
        SystemApi(appWebView),
        AudioPlayerApi(appWebView),
        VideoPlayerApi(appWebView),
        CacheApi(appWebView),
        AudioRecorderApi(appWebView),
        WeChatApi(appWebView),
        PaymentApi(appWebView),
        ImageApi(appWebView),
        AppInfoApi(appWebView),
        BizApi(appWebView)
    )

    /**
     * handlers stays empty until this runs. Running it again rebuilds the wrappers under the same
     * keys rather than adding duplicates.
     */
    fun registerApis() {
        for (api in apis) {
            addCanIUseApi(api.getModuleName(), api)

            val apis = api.getApis()
            apis.forEach {
                addJavaScriptHandler(api.getModuleName(), it.key, it.value)
            }
        }
    }

    fun addCanIUseApi(moduleName: String, api: RegisterableApi) {
        addJavaScriptHandler(moduleName, "canIUse", api::canIUse)
    }

    /**
     * Wraps the raw module function so that argument decoding and error handling are the same for
     * every entry.
     */
    fun addJavaScriptHandler(moduleName: String, funcName: String, handler: suspend (args: String?) -> ApiResult) {
        handlers["${moduleName}_${funcName}"] = object : JsHandler {
            override suspend fun handle(args: String?): ApiResult {
                try {
                    Logger.debug(TAG, "handle ${moduleName}_$funcName, args: $args")
                    // args arrive as a JSON array; only its first element is passed on
                    val argList: List<String?>? = if (args != null) {
                        try {
                            // For example, ["{\"x\":1}", null] decodes to a two-element list.
                            // Malformed or non-array JSON is logged and treated as no arguments,
                            // so the call goes ahead with null instead of failing.
                            SerializationUtil.json.decodeFromString<List<String?>>(args)
                        } catch (e: Exception) {
                            Logger.error("Tag_SerializationUtil", "fromJsonList err: $e")
                            null
                        }
                    } else {
                        null
                    }
                    // An empty array "[]" or null args both give the handler null.
                    val realArgs = argList?.firstOrNull()
                    return handler.invoke(realArgs)
                } catch (e: Exception) {
                    Logger.debug(TAG, "handle ${moduleName}_$funcName error: $e")
                    return ApiResult(success = false, errorMsg = "出错了: $e")
                }
            }
        }
    }

    fun onStart() {
        for (api in apis) {
            api.onStart()
        }
    }

    fun onStop() {
        for (api in apis) {
            api.onStop()
        }
    }

    fun onDestroy() {
        for (api in apis) {
            api.onDestroy()
        }
    }
}
