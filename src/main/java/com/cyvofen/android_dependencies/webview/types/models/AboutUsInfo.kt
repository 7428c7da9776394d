/*
 * A label-and-content text pair, serializable by kotlinx.serialization.
 */
package com.cyvofen.android_dependencies.webview.types.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class AboutUsInfo(
    val label: String,
    val content: String,
)
