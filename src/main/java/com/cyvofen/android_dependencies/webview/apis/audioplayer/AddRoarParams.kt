/*
 * Serializable arguments for adding an audio source under a task id; the playback options are
 * nullable, and @Keep stops shrinkers from removing or renaming the class.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class AddRoarParams(
    val taskId: String,
    val src: String,
    val volume: Double?,
    val loop: Boolean?,
    val autoplay: Boolean?,
    val mute: Boolean?,
    val rate: Double?,
    val lowLatency: Boolean?,
    val cacheKey: String = CACHE_KEY
) {
    companion object {
        /**
         * Fills cacheKey whenever decoded input leaves that field out.
         */
        private const val CACHE_KEY = "audios"
    }
}
