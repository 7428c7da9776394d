/*
 * An activity that receives callback intents from the payment SDK and passes them to
 * PaymentApi.wxApi on a worker thread. The SDK then calls onReq or onResp, and only payment
 * responses go on, on the UI thread, to PaymentApi.handlePaymentResult. Each intent also brings up
 * the app's launch activity carrying the original intent, unless shouldLaunchLauncher is false,
 * and then this activity finishes.
 */
package com.cyvofen.android_dependencies.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.cyvofen.android_dependencies.webview.apis.payment.PaymentApi
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import app.serialization.Logger
import kotlin.concurrent.thread

class AppWXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // handleIntent runs off the main thread, so onResp can be called from that worker thread.
        thread { handleActivityIntent(this) }
        launchLauncherAndFinish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent keeps the launch extra in launchLauncherAndFinish on the latest
        // intent.
        setIntent(intent)

        thread { handleIntentFrom(intent, this) }
        launchLauncherAndFinish()
    }

    override fun onReq(req: BaseReq?) {
        Logger.debug(TAG, "onReq: $req")
    }

    override fun onResp(resp: BaseResp?) {
        Logger.debug(TAG, "onResp: $resp")
        (resp as? PayResp)?.let {
            // Moves the result onto the main thread before PaymentApi sees it.
            runOnUiThread {
                handlePayResult(it)
            }
        }
    }

    private fun launchLauncherAndFinish() {
        if (shouldLaunchLauncher) {
            try {
                // Any failure to start the launch activity is logged rather than thrown, and
                // finish still runs.
                startActivity(packageManager.getLaunchIntentForPackage(packageName)?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("KEY_FLUWX_EXTRA", this@AppWXEntryActivity.intent)
                    putExtra("FLAG_PAYLOAD_FROM_WECHAT", true)
                })
            } catch (ex: Exception) {
                Logger.warn(TAG, "can not start launcher: $ex")
            }
        }

        finish()

        // A false value skips only one launch, then resets.
        shouldLaunchLauncher = true
    }

    companion object {
        const val TAG = "Tag_WXEntryActivity"

        var shouldLaunchLauncher: Boolean = true

        private fun handlePayResult(resp: PayResp) {
            PaymentApi.handlePaymentResult(resp)
        }

        private fun handleActivityIntent(ctx: AppWXEntryActivity) {
            PaymentApi.wxApi?.handleIntent(ctx.intent, ctx)
        }

        private fun handleIntentFrom(intent: Intent, ctx: AppWXEntryActivity) {
            PaymentApi.wxApi?.handleIntent(intent, ctx)
        }
    }
}
