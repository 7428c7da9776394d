// Stand-in for the Flutter embedding: the launch settings that a container intent carries.
package io.flutter.embedding.android

class FlutterActivityLaunchConfigs {
    enum class BackgroundMode { opaque, transparent }
}
