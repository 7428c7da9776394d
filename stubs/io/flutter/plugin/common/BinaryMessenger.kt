// Stand-in for the Flutter embedding. Flutter's messenger carries encoded bytes to the Dart VM;
// this one carries method calls in process, between the app's channel handlers and a Dart side
// that a test or a run plays (see InProcessMessenger).
package io.flutter.plugin.common

interface BinaryMessenger {
    /** The app's handler for calls that the Dart side sends on [channel]; null removes it. */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call from the app to the Dart side of [channel]. */
    fun invokeDart(channel: String, call: MethodCall, result: MethodChannel.Result?)
}
