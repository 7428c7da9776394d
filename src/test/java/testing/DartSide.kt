/*
 * Drives the app's method channels from the Dart end of the cached FlutterBoost engine's
 * in-process messenger; messenger throws if that engine has not been created yet. listen installs
 * a Listener as the Dart handler of a channel, so calls the app makes on it are recorded and
 * answered from a map. call goes the other way and drains the main looper before it returns, so a
 * Reply that is filled on the main thread is complete when it is read.
 */
package testing

import android.os.Looper
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of the stand-in engine: records (and prints) the calls that reach it, answers
 * them from a map, and sends calls to the app's handlers.
 */
object DartSide {
    const val NATIVE_CHANNEL = "com.cyvofen.bczCake/native_channel"

    val messenger: InProcessMessenger
        get() = FlutterBoost.instance().engine!!.dartExecutor.binaryMessenger

    class Listener(private val channel: String, private val answers: Map<String, Any?>) : MethodChannel.MethodCallHandler {
        val calls = ArrayList<MethodCall>()

        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            calls += call
            println("[dart:$channel] ${call.method} ${call.arguments}")
            // containsKey rather than a null check, so a method mapped to null answers
            // success(null) and not notImplemented.
            if (answers.containsKey(call.method)) result.success(answers[call.method]) else result.notImplemented()
        }

        fun methods() = calls.map { it.method }

        /**
         * Throws NoSuchElementException when the method was never called.
         */
        fun last(method: String) = calls.last { it.method == method }
    }

    fun listen(channel: String = NATIVE_CHANNEL, answers: Map<String, Any?> = emptyMap()): Listener =
        Listener(channel, answers).also { messenger.setDartHandler(channel, it) }

    /** What the app answered to a call from the Dart side. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false
        /**
         * Set by any of the three outcomes; stays false when the app never answered.
         */
        var answered = false

        override fun success(result: Any?) { value = result; answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode; answered = true }
        override fun notImplemented() { notImplemented = true; answered = true }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.sendFromDart(channel, method, arguments, reply)
        idleMain()
        return reply
    }

    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
}
