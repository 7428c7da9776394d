/*
 * Exposes a single bridge function under the module name "capAppInfo" that reports the app name,
 * device id and review flag taken from the web view's options.
 */
package com.cyvofen.android_dependencies.webview.apis.appinfo

import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import webapi.RegisterableApi

class AppInfoApi(private val appWebView: AppWebView) : RegisterableApi(appWebView) {
    override fun getModuleName(): String {
        return "capAppInfo"
    }

    override fun getApis(): Map<String, suspend (args: String?) -> ApiResult> {
        // ApiContainer registers this entry under the key "capAppInfo_getAppInfoAsync".
        return mapOf(
            "getAppInfoAsync" to ::getAppInfoAsync
        )
    }

    /**
     * args is ignored and the result is always a success. If options is null, the data is name "",
     * deviceId "" and isReviewing false.
     */
    private suspend fun getAppInfoAsync(args: String?): ApiResult {
        val result = HashMap<String, Any?>()
        result["name"] = appWebView.options?.appName ?: ""
        result["deviceId"] = appWebView.options?.deviceId ?: ""
        result["isReviewing"] = appWebView.options?.isReviewing ?: false
        return ApiResult(success = true, data = result)
    }

}
