/*
 * Holds one environment's settings (service base URLs, app and login identifiers, injection
 * domains and test flags) as an immutable value decoded with kotlinx.serialization.
 */
package com.cyvofen.android_dependencies.webview.types.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be absent from the input, but every other field is required, so
 * decoding fails when one is missing.
 */
@Serializable
@Keep
data class EnvConfig(
    val iflBaseUrl: String,
    val wxAppId: String,
    val universalLink: String,
    val iflAppName: String,
    val projectName: String,
    val eventGroup: String,
    val guestLoginCode: String,
    val uaKeyName: String,
    val injectUserInfo: String? = null,
    val mallBaseUrl: String,
    val accountBaseUrl: String,
    val bundleId: String,
    val webviewStaticTitle: String,
    val injectDomains: List<String>,
    val splashAdExternalId: String? = null,
    val serverNodes: List<String>? = null,
    val phoneLoginClientId: String? = null,
    val padLoginClientId: String? = null,
    val chineseAppName: String? = null,
    val allowAutoOrientation: Boolean? = null,
    val isBuildTest: Boolean,
    val isRequestTest: Boolean,
    val qrLoginAppId: String? = null
)
