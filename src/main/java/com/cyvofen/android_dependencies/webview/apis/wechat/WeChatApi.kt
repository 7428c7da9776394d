/*
 * Exposes seven WeChat actions to the web view under the module name capWechat. Each public method
 * forwards its raw data string to callWeChat, which passes the module name, action name and data
 * to the inherited invokeApi along with a block that sets the entry activity's launch flag. That
 * flag on AppWXEntryActivity is the only state touched.
 */
package com.cyvofen.android_dependencies.webview.apis.wechat

import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import com.cyvofen.android_dependencies.wxapi.AppWXEntryActivity
import webapi.RegisterableApi

class WeChatApi(appWebView: AppWebView): RegisterableApi(appWebView) {
    override fun getModuleName(): String {
        return "capWechat"
    }

    /**
     * Keys match the method names, and each value is a bound reference taking the possibly null
     * data string.
     */
    override fun getApis(): Map<String, suspend (String?) -> ApiResult> {
        return mapOf(
            "launchMiniProgram" to ::launchMiniProgram,
            "shareWeb" to ::shareWeb,
            "shareImage" to ::shareImage,
            "shareMiniProgram" to ::shareMiniProgram,
            "shareMusic" to ::shareMusic,
            "shareText" to ::shareText,
            "shareVideo" to ::shareVideo,
        )
    }

    /**
     * None of the seven callers overrides launchLauncher, so the flag handed over is always false.
     */
    private suspend fun callWeChat(apiName: String, data: String?, launchLauncher: Boolean = false): ApiResult {
        return invokeApi(getModuleName(), apiName, data) { invokeWXEntry(launchLauncher) }
    }

    companion object {
        const val TAG = "Tag_WeChatApi"

        // Hands the launchLauncher flag to the WeChat entry activity
        private fun invokeWXEntry(launchLauncher: Boolean) {
            // Set through the class rather than an instance, so each call overwrites any earlier
            // value.
            AppWXEntryActivity.shouldLaunchLauncher = launchLauncher
        }
    }

    /**
     * Each method passes its own name as apiName.
     */
    suspend fun launchMiniProgram(data: String?): ApiResult {
        return callWeChat("launchMiniProgram", data)
    }

    suspend fun shareWeb(data: String?): ApiResult {
        return callWeChat("shareWeb", data)
    }

    suspend fun shareImage(data: String?): ApiResult {
        return callWeChat("shareImage", data)
    }

    suspend fun shareMiniProgram(data: String?): ApiResult {
        return callWeChat("shareMiniProgram", data)
    }

    suspend fun shareMusic(data: String?): ApiResult {
        return callWeChat("shareMusic", data)
    }

    suspend fun shareText(data: String?): ApiResult {
        return callWeChat("shareText", data)
    }

    suspend fun shareVideo(data: String?): ApiResult {
        return callWeChat("shareVideo", data)
    }
}
