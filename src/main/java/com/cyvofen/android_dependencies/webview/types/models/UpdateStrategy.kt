/*
 * Holds five serializable update fields; @Keep stops code shrinking from removing or renaming the
 * class.
 */
package com.cyvofen.android_dependencies.webview.types.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class UpdateStrategy(
    val pushTimes: Int,
    val isForced: Boolean,
    val updateDesc: String,
    val downloadUrl: String,
    val appStoreLink: String,
)
