/*
 * Serializable record pairing a string key with its host list, which code shrinking keeps intact.
 */
package com.cyvofen.android_dependencies.webview.types.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class CdnGroups(
    val key: String,
    val hosts: List<String>
) {
    companion object
}
