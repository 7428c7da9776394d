/*
 * Answers Flutter method-channel calls about device identity, each replying synchronously on the
 * given result. The Android ID is read from secure settings. The OAID and limit queries return
 * fixed values, and the OS check uses reflection.
 */
package device.identifier

import android.annotation.SuppressLint
import android.app.Activity
import android.provider.Settings
import androidx.lifecycle.ViewModel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

object HwIdentifierHelper : ViewModel() {
    private val TAG = "HWIdentifierHelper"
    private val osBrand = "harmony"

    @SuppressLint("HardwareIds")
    fun getAndroidId(contextRef: WeakReference<Activity>?, result: MethodChannel.Result) {
        // A cleared or null reference answers error code "-1" instead of an ID; a null setting is
        // sent as an empty string.
        val context = contextRef?.get()
        if (context != null) {
            result.success(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
        } else {
            result.error("-1", "no act found", null);
        }
    }

    fun getOaid(contextRef: WeakReference<Activity>?, result: MethodChannel.Result) {
        result.success("")
    }

    fun isHarmonyOs(result: MethodChannel.Result) {
        try {
            // Loads the class by reflection and compares its getOsBrand result with osBrand; any
            // Exception, such as the class being absent, answers false.
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            val osBrandMethod = buildExClass.getMethod("getOsBrand")
            val ret = osBrandMethod.invoke(buildExClass)
            result.success(osBrand == ret)
        } catch (e: Exception) {
            result.success(false)
        }

    }

    fun isLimited(
        contextRef: WeakReference<Activity>?,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        result.success(false)
    }

}
