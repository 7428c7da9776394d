/*
 * Serializable record holding an entry page URL together with its SafeAreaConfig, which code
 * shrinking keeps intact.
 */
package com.cyvofen.android_dependencies.webview.types.models

import androidx.annotation.Keep
import com.cyvofen.android_dependencies.webview.types.SafeAreaConfig
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class IndexPageEntryConfig(
    val url: String,
    val safeAreaConfig: SafeAreaConfig
) {
    companion object
}
