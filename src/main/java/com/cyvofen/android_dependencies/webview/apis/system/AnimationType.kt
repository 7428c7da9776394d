/*
 * Serialized by constant name, so JSON values must match these lower-case names exactly.
 */
package com.cyvofen.android_dependencies.webview.apis.system

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Transition of a page opened through openNativePage; passed on to Flutter with the param.
 */
@Keep
@Serializable
enum class AnimationType {
    none,
    fade,
    slide,
    scale,
}
