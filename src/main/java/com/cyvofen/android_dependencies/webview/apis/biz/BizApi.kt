package com.cyvofen.android_dependencies.webview.apis.biz

import api.Analytics
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.Ext
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import util.Logger
import app.serialization.SerializationUtil

class BizApi(private val webView: AppWebView) : Analytics(webView) {

    override val moduleName: String
        get() = "capBiz"

    /**
     * Page calls under module "capBiz" are looked up by these names.
     */
    override val apis: Map<String, suspend (String?) -> ApiResult>
        get() = mapOf(
            "changeSku" to ::changeSku,
        )

    suspend fun changeSku(param: String?): ApiResult {
        if (param == null) return ApiResult.paramError()
        // Malformed JSON, or a missing or non-integer skuId, is logged and answered with
        // paramError, like a null param.
        val data: ChangeSkuParam = try {
            SerializationUtil.json.decodeFromString(ChangeSkuParam.serializer(), param)
        } catch (e: Exception) {
            Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
            null
        } ?: return ApiResult.paramError()

        // skuId goes unchanged to the Flutter side as "changeSku".
        Ext.invokeFlutterApi("changeSku", data.skuId)
        return ApiResult.success()
    }

}
