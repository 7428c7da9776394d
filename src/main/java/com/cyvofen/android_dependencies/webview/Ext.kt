/*
 * Helpers for the webview bridge: MD5 hex hashing, native-to-Flutter calls made as suspend
 * functions, main or worker thread assertions, lifecycle-owner lookup and orientation mapping.
 * invokeFlutterApi calls invokeChannelMethod, which suspends until a ChannelResultCallback resumes
 * it. notImplemented and error resume with null. invokeFlutterApi then turns a null or undecodable
 * reply into a failed ApiResult, so callers get a result value instead of a failure path.
 */
package com.cyvofen.android_dependencies.webview

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.lifecycle.AppContextHolder
import app.serialization.Logger
import app.serialization.SerializationUtil
import com.cyvofen.android_dependencies.webview.bridge.ApiResult
import com.cyvofen.plugin.common.orientation.NativeOrientation
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

object Ext {
    const val TAG = "Tag_Ext"

    fun md5Hex(bytes: ByteArray): String? = try {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(bytes)
        buildString {
            for (aByte in digest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff") rather than a
                // sign-extended value. A single-digit value gets a leading zero, for example 10 ->
                // "a" -> "0a", so the 16-byte digest always gives 32 characters.
                val hex = Integer.toHexString(aByte.toInt() and 0xFF)
                if (hex.length == 1) {
                    append('0')
                }
                append(hex)
            }
        }
    } catch (e: NoSuchAlgorithmException) {
        // Returns null if the runtime offers no MD5 implementation.
        Logger.warn(TAG, e.toString())
        null
    }

    /**
     * 宿主语言 -> Flutter
     */
    suspend fun invokeFlutterApi(method: String, arg: Any?): ApiResult {
        return try {
            val ret = AppContextHolder.nativeChannel.invokeChannelMethod<String>(
                method,
                arg,
            )

            // The reply is expected to be JSON text. A null reply, which includes notImplemented
            // and error, and a failed decode both fall through to a failed ApiResult naming the
            // method and the argument.
            val apiResult = ret?.let { text ->
                try {
                    SerializationUtil.json.decodeFromString<ApiResult?>(text)
                } catch (e: Exception) {
                    Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
                    null
                }
            } ?: ApiResult(false, errorMsg = "invokeFlutterApi failed. method: $method arg: $arg")

            Logger.debug(TAG, "invokeFlutterApi, method: $method json: $ret apiResult: $apiResult")

            apiResult
        } catch (e: Exception) {
            // Any exception from the call becomes a failed ApiResult carrying its message.
            ApiResult(false, errorMsg = e.message)
        }
    }

    fun checkMainThread(expr: Any?) {
        // check throws IllegalStateException with this message. A thread without a Looper has a
        // null myLooper, so it fails this check and passes checkWorkerThread.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "$expr should be used only from the application's main thread"
        }
    }

    fun checkWorkerThread(expr: Any?) {
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "$expr should be used only from the worker thread"
        }
    }

    class ChannelResultCallback<T>(
        private val continuation: CancellableContinuation<T?>,
        private val method: String
    ) : MethodChannel.Result {

        override fun notImplemented() {
            Logger.warn("Tag_MethodChannel", "notImplemented: $method")
            // Resuming with null makes an unimplemented method look like an empty reply to the
            // caller.
            continuation.resume(null)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            Logger.warn("Tag_MethodChannel", "error, code: $errorCode msg: $errorMessage errorDetails: $errorDetails")
            continuation.resume(null)
        }

        override fun success(result: Any?) {
            @Suppress("UNCHECKED_CAST")
            continuation.resume(result as T?) { _, _, _ -> }
        }
    }

    suspend fun <T> MethodChannel.invokeChannelMethod(
        method: String,
        arguments: Any? = null
    ): T? =
        suspendCancellableCoroutine<T?> { continuation ->
            invokeMethod(method, arguments, ChannelResultCallback(continuation, method))
        }

    fun View.findLifecycleOwner(): LifecycleOwner? {
        var c: Context? = this.context
        // The walk goes down ContextWrapper base contexts until a LifecycleOwner appears. A
        // context that is not a wrapper ends the walk with null.
        while (c != null) {
            if (c is LifecycleOwner) {
                return c
            }
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    fun String.md5String(): String? {
        return md5Hex(this.toByteArray(Charsets.UTF_8))
    }

    fun NativeOrientation.toDeviceOrientation() = when (this) {
        NativeOrientation.PortraitUp -> PlatformChannel.DeviceOrientation.PORTRAIT_UP
        NativeOrientation.PortraitDown -> PlatformChannel.DeviceOrientation.PORTRAIT_DOWN
        NativeOrientation.LandscapeLeft -> PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT
        NativeOrientation.LandscapeRight -> PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT
        else -> throw IllegalArgumentException("unknown orientation: $this")
    }
}
