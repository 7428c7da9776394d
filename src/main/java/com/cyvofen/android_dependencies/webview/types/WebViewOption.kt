/*
 * Carries web view settings, serializable by kotlinx.serialization and by Java serialization
 * alike.
 */
package com.cyvofen.android_dependencies.webview.types

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class WebViewOption(val appName: String,
                         val userAgent: String,
                         val deviceId: String,
                         val defaultTitle: String,
                         val isReviewing: Boolean,
                         val checkContentReady: Boolean?): java.io.Serializable {
  companion object {
    /**
     * A fixed ID keeps Java deserialization from rejecting data written by another build of this
     * class.
     */
    private const val serialVersionUID = -869407967064851110L
  }
}
