// Stand-in for FlutterBoost: set-up options.
package com.idlefish.flutterboost

class FlutterBoostSetupOptions private constructor(val isDebugLoggingEnabled: Boolean) {
    class Builder {
        private var debugLogging = false
        fun isDebugLoggingEnabled(enabled: Boolean) = apply { debugLogging = enabled }
        fun build() = FlutterBoostSetupOptions(debugLogging)
    }
}
