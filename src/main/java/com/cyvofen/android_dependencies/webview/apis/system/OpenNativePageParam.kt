package com.cyvofen.android_dependencies.webview.apis.system

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

// 客户端可以直接通过名字打开的页面的参数类型
@Serializable
@Keep
data class OpenNativePageParam(
    val name: NativePageName,
    val animation: AnimationType?,
    val pushDuration: Int?,
    val popDuration: Int?,
    val closable: Boolean?,
    // 参数附加数据
    val dataJson: String?,
)
