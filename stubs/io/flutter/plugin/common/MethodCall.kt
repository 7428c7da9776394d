// Stand-in for the Flutter embedding: one call on a method channel.
package io.flutter.plugin.common

/**
 * Arguments that are neither null nor a map make argument return null, where Flutter's throws
 * ClassCastException.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] when the arguments are a map; null for a missing key. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
