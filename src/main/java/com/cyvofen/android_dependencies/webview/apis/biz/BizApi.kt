/*
 * Exposes the capBiz module to the web view. Its one call, changeSku, decodes JSON into
 * ChangeSkuParam and passes skuId on through Ext.invokeFlutterApi.
 */
package com.cyvofen.android_dependencies.webview.apis.biz

import webapi.RegisterableApi
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.Ext
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import app.serialization.Logger
import app.serialization.SerializationUtil

class BizApi(private val webView: AppWebView) : RegisterableApi(webView) {

    override fun getModuleName(): String {
        return "capBiz"
    }

    /**
     * Maps each call name the page uses to a handler.
     */
    override fun getApis(): Map<String, suspend (String?) -> ApiResult> {
        return mapOf(
            "changeSku" to ::changeSku,
        )
    }

    suspend fun changeSku(param: String?): ApiResult {
        // Both a null argument and JSON that fails to decode return argError.
        if (param == null) return ApiResult.argError
        val data: ChangeSkuParam = try {
            SerializationUtil.json.decodeFromString(ChangeSkuParam.serializer(), param)
        } catch (e: Exception) {
            Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
            null
        } ?: return ApiResult.argError

        Ext.invokeFlutterApi("changeSku", data.skuId)
        // Success is reported right after forwarding.
        return ApiResult.success
    }

}
