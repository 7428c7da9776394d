// Stand-in for the Flutter embedding: the in-process messenger of the stand-in engine.
// The app's side sets handlers through MethodChannel; the Dart side (a test or a run) registers
// its handlers with setDartHandler and sends calls to the app with sendFromDart.
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper

class InProcessMessenger : BinaryMessenger {
    private val appHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) appHandlers.remove(channel) else appHandlers[channel] = handler
    }

    override fun invokeDart(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Methods marked with @UiThread must be executed on the main thread." }
        val handler = dartHandlers[channel]
        val reply = result ?: NO_REPLY
        if (handler == null) reply.notImplemented() else handler.onMethodCall(call, reply)
    }

    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** A call from the Dart side; as in Flutter, it is handled on the main thread. */
    fun sendFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        Handler(Looper.getMainLooper()).post {
            val handler = appHandlers[channel]
            if (handler == null) {
                result.notImplemented()
                return@post
            }
            try {
                handler.onMethodCall(MethodCall(method, arguments), result)
            } catch (e: RuntimeException) {
                // Flutter's channel also logs the exception and sends its stack trace with this
                // error; this stub sends only the message.
                result.error("error", e.message, null)
            }
        }
    }

    private companion object {
        val NO_REPLY = object : MethodChannel.Result {
            override fun success(result: Any?) = Unit
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
            override fun notImplemented() = Unit
        }
    }
}
