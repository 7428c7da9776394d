/*
 * JSON argument of changeSku; @Keep keeps the class when code is shrunk.
 */
package com.cyvofen.android_dependencies.webview.apis.biz

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ChangeSkuParam(val skuId: Int)
