/*
 * Carries a target, event type and optional payload, with a volatile handled flag.
 */
package com.cyvofen.android_dependencies.webview.types

import androidx.annotation.Keep

@Keep
data class ApiEvent<out T>(
    val target: Any,
    val type: EventType,
    val data: T? = null,
    @Volatile
    var handled: Boolean = false,
)
