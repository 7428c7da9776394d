/*
 * Serializable seek request carrying a task id, an optional numeric id and a target position.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class SeekPositionParams(
    val taskId: String,
    val id: Int?,
    val position: Int,
)
