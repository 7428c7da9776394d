/*
 * Bridges Flutter method-channel calls to the Huawei advertising-identifier client. Both client
 * handlers first resolve the activity from a weak reference and answer error "-1" if it is gone.
 * Otherwise they run the blocking client call on the IO dispatcher inside the view model's scope
 * and map the outcome to a success value or error "-2". The HarmonyOS check instead answers
 * synchronously through reflection.
 */
package com.cyvofen.plugin.ads

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import io.flutter.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * As an object, one viewModelScope is shared by every call to these handlers.
 */
object IdentifierHelper : ViewModel() {
    private const val HARMONY_OS = "harmony"
    internal const val TAG = "HWIdentifierHelper"

    fun getAdvertisingIdInfo(
        actRef: WeakReference<Activity>?, result: MethodChannel.Result
    ) {
        val activity = actRef?.get()
        if (activity == null) {
            result.error("-1", "no act found", null)
            return
        }

        viewModelScope.launch {
            // The exception is returned as a value rather than thrown, so the code after the IO
            // block can turn it into result.error.
            val outcome = withContext(Dispatchers.IO) {
                try {
                    AdvertisingIdClient.getAdvertisingIdInfo(activity)
                } catch (e: Exception) {
                    e
                }
            }

            when (outcome) {
                is Exception -> {
                    result.error("-2", "getAdvertisingIdInfo, failed: $outcome", null)
                }
                is AdvertisingIdClient.Info -> {
                    // These two keys form the map the Dart side receives on success.
                    val ret = mapOf(
                        "identifier" to outcome.id,
                        "limitTracking" to outcome.isLimitAdTrackingEnabled
                    )

                    result.success(ret)
                }
                else -> {
                    // never
                }
            }
        }
    }

    fun verifyAdId(
        actRef: WeakReference<Activity>?, call: MethodCall, result: MethodChannel.Result
    ) {
        val activity = actRef?.get()
        if (activity == null) {
            result.error("-1", "no act found", null)
            return
        }

        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                try {
                    // Arguments must be a map with a String adId and a Boolean limitTracking; a
                    // missing key or wrong type throws here, inside the try, and ends as error
                    // "-2".
                    val adId = (call.arguments as Map<*, *>)["adId"] as String
                    val limitTracking = (call.arguments as Map<*, *>)["limitTracking"] as Boolean
                    Log.d(TAG, "adId: $adId, limitTracking: $limitTracking")

                    AdvertisingIdClient.verifyAdId(
                        activity,
                        adId,
                        limitTracking
                    )
                } catch (e: Exception) {
                    e
                }
            }

            when (outcome) {
                is Exception -> {
                    result.error("-2", "verifyAdId, failed: $outcome", null)
                }
                is Boolean -> {
                    result.success(outcome)
                }
                else -> {
                    // never
                }
            }
        }
    }

    fun isHarmonyOS(result: MethodChannel.Result) {
        try {
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            val osBrandMethod = buildExClass.getMethod("getOsBrand")
            // The brand must equal "harmony" exactly; if the class or method is absent, the
            // exception is caught below and the answer is false rather than an error.
            val isHarmonyOs = (HARMONY_OS == osBrandMethod.invoke(buildExClass))
            result.success(isHarmonyOs)
        } catch (e: Exception) {
            result.success(false)
        }
    }
}
