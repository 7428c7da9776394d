/*
 * Exposes Alipay and WeChat payment calls to web pages under the module name "capPayment". Alipay
 * blocks on PayTask on the IO dispatcher and maps its resultStatus to an ApiResult. WeChat sends a
 * PayReq through the shared wxApi, then suspends until handlePaymentResult resumes the stored
 * continuation with the PayResp outcome. The companion object's register must set wxApi first;
 * until then wechatPay reports that WeChat is not installed. Both paths send
 * "handlePaymentSuccess" on the native channel only when payment succeeds.
 */
package com.cyvofen.android_dependencies.webview.apis.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import app.lifecycle.AppContextHolder
import app.serialization.Logger
import com.alipay.sdk.app.PayTask
import com.cyvofen.android_dependencies.webview.AppWebView
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import com.cyvofen.android_dependencies.wxapi.AppWXEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import webapi.RegisterableApi
import org.json.JSONObject

class PaymentApi(val appWebView: AppWebView) : RegisterableApi(appWebView) {

    override fun getModuleName(): String {
        return "capPayment"
    }

    override fun getApis(): Map<String, suspend (param: String?) -> ApiResult> {
        return mapOf(
            "alipay" to ::alipay,
            "wechatPay" to ::wechatPay,
        )
    }

    private suspend fun alipay(param: String?): ApiResult {
        if (param.isNullOrEmpty()) {
            return ApiResult.argError
        }
        // The web view's context must be an Activity; otherwise this cast throws.
        val activity = appWebView.context as Activity
        if (!canHandleScheme(activity, "alipays://")) {
            return ApiResult(false, errorMsg = "支付宝未安装")
        }
        // payV2 blocks until the payment UI finishes, so it runs off the main thread. A null
        // result becomes an empty map, which falls to the unknown-error branch.
        val payResult = withContext(Dispatchers.IO) { PayTask(activity).payV2(param, true) ?: emptyMap<String, String>() }
        Logger.debug(TAG, "payResult: $payResult")
        // For example, "9000" gives success with code 0, "6001" gives cancellation with code -2,
        // and any other status, including a missing one, gives -1.
        return when {
            payResult["resultStatus"] == "9000" -> {
                AppContextHolder.nativeChannel.invokeMethod("handlePaymentSuccess", true)
                ApiResult(true, 0)
            }
            payResult["resultStatus"] == "6001" -> {
                ApiResult(false, -2, errorMsg = "取消支付")
            }
            else -> {
                ApiResult(false, -1, errorMsg = "未知错误")
            }
        }
    }

    /**
     * Returns true when at least one activity can resolve an ACTION_VIEW intent for the scheme
     * URI.
     */
    private fun canHandleScheme(context: Context, scheme: String): Boolean {
        val packageManager = context.packageManager
        if (packageManager != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme))
            val list = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)
            return list.isNotEmpty()
        }
        return false
    }

    /**
     * Parks the caller in the shared pendingPayment slot. Any earlier waiter is cancelled first,
     * so only one payment waits at a time, and cancellation empties the slot.
     */
    suspend fun waitForPaymentResult(): ApiResult {
        return suspendCancellableCoroutine { continuation ->
            pendingPayment?.cancel()
            pendingPayment = continuation

            continuation.invokeOnCancellation {
                Logger.debug(TAG, "waitForPaymentResult cancel")
                pendingPayment = null
            }
        }
    }

    private suspend fun wechatPay(param: String?): ApiResult {
        if (param.isNullOrEmpty()) {
            return ApiResult.argError
        }

        val wxApi = wxApi
        if (wxApi == null || !wxApi.isWXAppInstalled) {
            return ApiResult(false, -1, errorMsg = "微信未安装")
        } else {
            AppWXEntryActivity.shouldLaunchLauncher = false
        }

        return try {
            val req = PayReq()
            // Invalid JSON throws here and is turned into an error result by the catch below.
            // Missing keys become empty strings through optString.
            val json = JSONObject(param)
            req.appId = json.optString("appid")
            req.partnerId = json.optString("partnerid")
            req.prepayId = json.optString("prepayid")
            req.packageValue = json.optString("package")
            req.nonceStr = json.optString("noncestr")
            req.timeStamp = json.optString("timestamp")
            req.sign = json.optString("sign")

            // If WeChat cannot be launched, the call returns at once instead of waiting for a
            // result that will not arrive.
            val success = PaymentApi.wxApi?.sendReq(req) ?: false
            if (!success) {
                return ApiResult(false, errorMsg = "唤醒支付失败")
            }
            // Suspends until handlePaymentResult resumes this continuation or the coroutine is
            // cancelled.
            val result = waitForPaymentResult()
            if (result.success) {
                AppContextHolder.nativeChannel.invokeMethod("handlePaymentSuccess", true)
            }
            Logger.debug(TAG, "wechatPay result: $result")
            result
        } catch (e: Exception) {
            Logger.error(TAG, "wechatPay error: $e")
            ApiResult(false, errorMsg = "支付异常: ${e.message}")
        }
    }

    companion object {

        private const val TAG = "Tag_PaymentApi"

        var wxApi: IWXAPI? = null

        private var registered: Boolean = false

        private var pendingPayment: CancellableContinuation<ApiResult>? = null

        /**
         * Runs only on the first call. registered ends up true even when registerApp returns
         * false, so later calls do not retry.
         */
        fun register(context: Context, appId: String) {
            if (registered) {
                return
            }
            val wxApi = WXAPIFactory.createWXAPI(context.applicationContext, appId)
            registered = wxApi.registerApp(appId)
            PaymentApi.wxApi = wxApi
            registered = true
        }

        fun handlePaymentResult(resp: PayResp) {
            Logger.debug(TAG, "handlePaymentResult: $resp")
            // errCode 0 is success. Any other code is passed through with errStr, so errCode -2
            // gives ApiResult(false, -2, errStr).
            val result = if (resp.errCode == 0) {
                ApiResult(true, 0)
            } else {
                ApiResult(false, resp.errCode, errorMsg = resp.errStr)
            }

            // The result is delivered only if a wechatPay call is still waiting; otherwise it is
            // only logged.
            val continuation = pendingPayment
            if (continuation != null) {
                if (continuation.isActive) {
                    // The handler logs the cause if the waiting coroutine is cancelled before the
                    // value reaches it.
                    continuation.resume(result) { cause, _, _ ->
                        Logger.warn(TAG, cause.toString())
                    }
                }
            } else {
                Logger.warn(TAG, "no continuation")
            }
        }
    }
}
