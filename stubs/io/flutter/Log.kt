// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members
// that the app calls. Flutter's own Log forwards to android.util.Log.
package io.flutter

object Log {
    @JvmStatic
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String, tr: Throwable?) {
        android.util.Log.e(tag, message, tr)
    }
}
