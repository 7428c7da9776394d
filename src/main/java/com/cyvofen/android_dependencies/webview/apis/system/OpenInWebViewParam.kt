/*
 * Holds the options for opening a URL in a WebView and supports both kotlinx JSON and Java
 * serialization; most flags default to null, but initialOrientation has no default, so Kotlin
 * callers must pass it, even as null.
 */
package com.cyvofen.android_dependencies.webview.apis.system

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class OpenInWebViewParam(
    val url: String,
    val navigationBar: Boolean? = null,
    val loadingBar: Boolean? = null,
    val staticTitle: String? = null,
    val statusBar: Boolean? = null,
    val showLeftCloseAction: Boolean? = null,
    val showRightCloseAction: Boolean? = null,
    val showBackIcon: Boolean? = null,
    val inSafeArea: Boolean? = null,
    val initialOrientation: String?,
) : java.io.Serializable {
    companion object {
        /**
         * A fixed value keeps Java deserialization of instances written earlier working, and
         * changing it makes those fail.
         */
        private const val serialVersionUID: Long = 8308894870335855511L

        const val INITIAL_ORIENTATION_LAND = "landscape"

        const val INITIAL_ORIENTATION_PORTRAIT = "portrait"
    }
}
