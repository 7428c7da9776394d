/*
 * Arguments of a play request decoded from JSON; only source must be present.
 */
package com.cyvofen.android_dependencies.webview.apis.videoplayer

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class VideoPlayerModel(
    val source: String,
    val looping: Boolean? = false,
    val autoplay: Boolean? = true,
)
