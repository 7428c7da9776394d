/*
 * Holds the kotlinx-serializable arguments for a playback-rate change request, where id may be
 * null.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class ChangePlaybackRateParams(
    val taskId: String,
    val id: Int?,
    val rate: Double,
) {
    companion object
}
