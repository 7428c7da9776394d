/*
 * Gets advertising identifiers (OAID, VAID, AAID) through MdidSdkHelper and reports them to a
 * Flutter MethodChannel.Result as a map with "success" and "data" keys. fetchIds installs the
 * asset certificate, starts the SDK with this object as listener and parks the result in
 * pendingResult. The SDK then calls onSupport, which answers and calls reset. When tracking is
 * limited and permission can be requested, the answer waits for onGranted, which restarts
 * fetchIds, or for onDenied/onAskAgain, which fail it.
 */
package device.identifier

import android.content.Context
import android.util.Log
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IPermissionCallbackListener
import com.bun.miitmdid.interfaces.IdSupplier
import com.bun.miitmdid.pojo.IdSupplierImpl
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.InputStreamReader

class OaidHelper() : IIdentifierListener, IPermissionCallbackListener {

    companion object {
        const val TAG = "OAIDHelper"
        val isDebug = false

        fun failure(data: Map<String, Any?> = mapOf()): Map<String, Any?> {
            return mapOf("success" to false, "data" to data)
        }

        fun success(data: Map<String, Any?>): Map<String, Any?> {
            return mapOf("success" to true, "data" to data)
        }

        /**
         * Each line is re-terminated with '\n', so non-empty output always ends with a newline.
         * A missing or unreadable asset gives "", as does an Error.
         */
        fun loadPemFromAssetFile(context: Context, assetFileName: String): String {
            try {
                val result = StringBuilder()
                val input = context.assets.open(assetFileName)
                BufferedReader(InputStreamReader(input)).use { bufferedReader ->
                    var line: String?
                    while (bufferedReader.readLine().also { line = it } != null) {
                        result.append(line).append('\n')
                    }
                }
                return result.toString()
            } catch (error: Throwable) {
                Log.e(TAG, "loadPemFromAssetFile failed")
                return ""
            }
        }
    }

    /**
     * Set only from InitCert's return value, so a false return makes the next fetchIds try again,
     * while true skips certificate loading for the rest of this instance's life.
     */
    private var certInitialized = false
    private var startTime: Long = 0
    private var pendingResult: MethodChannel.Result? = null
    private var context: Context? = null

    fun getCertFileName(context: Context): String {
        return "${context.packageName}.cert.pem"
    }

    /**
     * After this, onSupport finds nothing pending and returns, so a finished request is never
     * answered twice and the context is no longer held.
     */
    fun reset() {
        pendingResult = null
        context = null
    }

    fun fetchIds(context: Context?, result: MethodChannel.Result, checkPermission: Boolean = true, forceInit: Boolean = false, isSilent: Boolean = false) {
        if (context == null) {
            result.success(failure())
            return
        }

        this.context = context;

        startTime = System.currentTimeMillis()

        if (!certInitialized) {
            try {
                // The asset name is the package name plus ".cert.pem", e.g.
                // com.example.app.cert.pem; a missing asset passes an empty string.
                certInitialized = MdidSdkHelper.InitCert(context, loadPemFromAssetFile(context, getCertFileName(context)))
            } catch (error: Error) {
                result.success(failure())
                Log.e(TAG, error.toString())
                error.printStackTrace()
                return
            }
        }

        val code = try {
            // isDebug是否开启日志
            MdidSdkHelper.InitSdk(context, isDebug, checkPermission, forceInit, isSilent, this)
        } catch (error: Error) {
            result.success(failure())
            Log.e(TAG, error.toString())
            return
        }
        // Stored only after InitSdk returned, so an Error during init is answered directly; a
        // later fetchIds replaces an earlier result that has not been answered yet.
        pendingResult = result
        val idSupplier = IdSupplierImpl()
        when (code) {
            // These codes, logged as success, leave the answer to the SDK's onSupport callback;
            // the error codes below call onSupport themselves with a fresh IdSupplierImpl, and any
            // other code only logs, leaving the result pending.
            1008610, 1008614 -> {
                Log.d(TAG, "sdk init success")
            }
            1008615 -> {
                Log.w(TAG, "sdk call error")
                onSupport(idSupplier)
            }
            1008611 -> {
                Log.w(TAG, "manufacturer not supported")
                onSupport(idSupplier)
            }
            1008612 -> {
                Log.w(TAG, "device not supported")
                onSupport(idSupplier)
            }
            1008613 -> {
                Log.w(TAG, "failed to load config file")
                onSupport(idSupplier)
            }
            1008616 -> {
                Log.w(TAG, "cert not init or check not pass")
                onSupport(idSupplier)
            }
            else -> {
                Log.w(TAG, "getDeviceIds: unknown code: $code")
            }
        }
    }

    override fun onSupport(idSupplier: IdSupplier?) {

        // Returns silently if nothing is pending, e.g. after reset.
        val result = pendingResult ?: return

        if (idSupplier == null) {
            Log.w(TAG, "onSupport: supplier is null")
            result.success(failure())
            return
        }

        val support: Boolean
        val limit: Boolean
        val isSupportOAIDRequestPermission: Boolean
        try {
            support = idSupplier.isSupported() // 判断SDK是否支持当前设备
            limit = idSupplier.isLimited() // true表示限制广告跟踪
            isSupportOAIDRequestPermission = idSupplier.isSupportRequestOAIDPermission() // 判断是否可以动态申请获取oaid或者vaid的权限
        } catch (error: Error) {
            result.success(failure())

            return
        }

        Log.d(TAG, "support: $support\nlimit: $limit\nisSupportRequestOAIDPermission: $isSupportOAIDRequestPermission" +
                "\nOAID: ${idSupplier.getOAID()}\nVAID: ${idSupplier.getVAID()}\nAAID: ${idSupplier.getAAID()}" +
                "\nTime Consume: ${System.currentTimeMillis() - startTime}ms\n")

        // Unsupported fails with data {support=false}; supported and not limited succeeds with the
        // flags and all three IDs; limited fails unless permission can be requested, in which case
        // the reply is deferred to the permission callbacks.
        if (support) {
            if (limit) {
                // 动态申请获取oaid或者vaid的权限
                // 申请回调分别为onGranted和onDenied
                if (isSupportOAIDRequestPermission) {
                    try {
                        MdidSdkHelper.requestOAIDPermission(context, this)
                    } catch (error: Error) {
                        result.success(failure())
                        reset()
                    }
                    // Returns without reset so pendingResult and context survive until onGranted,
                    // onDenied or onAskAgain; if the request throws an Error, the failure is sent
                    // and the state cleared.
                    return
                }
                result.success(failure())
            } else {
                result.success(success(mapOf(
                    "support" to true,
                    "limit" to limit,
                    "isSupportRequestOAIDPermission" to isSupportOAIDRequestPermission,
                    "oaid" to idSupplier.getOAID(),
                    "aaid" to idSupplier.getAAID(),
                    "vaid" to idSupplier.getVAID()
                )))
            }
        } else {
            result.success(failure((mapOf( "support" to false))))
        }

        reset()
    }

    override fun onGranted(permissions: Array<out String>?) {
        Log.d(TAG, "onGranted: $permissions")
        // Restarts the whole fetch with default flags on the stored context, skipping the
        // certificate step if it already succeeded; without a pending result nothing happens.
        fetchIds(this.context, pendingResult ?: return)
    }

    override fun onDenied(permissions: MutableList<String>?) {
        Log.d(TAG, "onDenied: $permissions")
        // Both refusal callbacks fail the pending request, if any, and clear the state.
        pendingResult?.success(failure())
        reset()
    }

    override fun onAskAgain(permissions: MutableList<String>?) {
        Log.d(TAG, "onAskAgain: $permissions")
        pendingResult?.success(failure())
        reset()
    }
}
