/*
 * Decoded by constant name, so a tab's type must be exactly web, flutter or native.
 */
package com.cyvofen.android_dependencies.webview.types.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * What a tab of the index page shows; IndexActivity loads each tab's webUrl.
 */
@Keep
@Serializable
enum class TabConfigType {
    web,
    flutter,
    native,
}
