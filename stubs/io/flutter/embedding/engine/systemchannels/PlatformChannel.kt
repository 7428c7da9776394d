// Stand-in for the Flutter embedding: the value types of Flutter's platform channel.
package io.flutter.embedding.engine.systemchannels

class PlatformChannel {
    enum class DeviceOrientation { PORTRAIT_UP, PORTRAIT_DOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT }

    enum class SystemUiMode { LEAN_BACK, IMMERSIVE, IMMERSIVE_STICKY, EDGE_TO_EDGE }

    enum class Brightness { LIGHT, DARK }

    class SystemChromeStyle(
        @JvmField val statusBarColor: Int?,
        @JvmField val statusBarIconBrightness: Brightness?,
        @JvmField val systemStatusBarContrastEnforced: Boolean?,
        @JvmField val systemNavigationBarColor: Int?,
        @JvmField val systemNavigationBarIconBrightness: Brightness?,
        @JvmField val systemNavigationBarDividerColor: Int?,
        @JvmField val systemNavigationBarContrastEnforced: Boolean?,
    )
}
