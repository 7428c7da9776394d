/*
 * Mutable holder for webview UI settings (current and previous Flutter system UI modes, a status
 * bar flag defaulting to true, safe area settings and an initial orientation string) that both
 * kotlinx and Java serialization can handle.
 */
package com.cyvofen.android_dependencies.webview.types

import androidx.annotation.Keep
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class UIConfig(
    /**
     * Flutter SystemChannel
     */
    var currentUiMode: PlatformChannel.SystemUiMode? = null,
    var prevUiMode: PlatformChannel.SystemUiMode? = null,

    var statusBar: Boolean = true,

    var safeAreaConfig: SafeAreaConfig = SafeAreaConfig(),

    var initialOrientation: String? = null
): java.io.Serializable {
    companion object {
        /**
         * Fixed Java serialization ID; changing it makes instances serialized earlier fail to
         * deserialize.
         */
        private const val serialVersionUID = 2695109867348786977L
    }
}
