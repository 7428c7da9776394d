/*
 * Holds the kotlinx-serializable task ID and nullable id for requests that need nothing more.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class RoarBaseParams(
    val taskId: String,
    val id: Int?,
) {
    companion object
}
