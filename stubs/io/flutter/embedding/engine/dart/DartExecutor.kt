// Stand-in for the Flutter embedding: the engine's executor, here only the holder of its messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.InProcessMessenger

class DartExecutor {
    val binaryMessenger = InProcessMessenger()
}
