/*
 * Holds optional audio recording settings as a serializable data class, kept by @Keep against code
 * shrinking.
 */
package com.cyvofen.android_dependencies.webview.apis.audiorecorder

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs every key present, even as null.
 */
@Keep
@Serializable
data class AudioRecorderModel(
    val id: Int?,
    val sampleBits: Int?,
    val sampleRate: Int?,
    val numChannels: Int?,
    val codec: String?,
    val audioSource: String?
)
