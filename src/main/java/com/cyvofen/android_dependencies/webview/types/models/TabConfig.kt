/*
 * Holds one tab's display and web settings as an immutable record, encodable by
 * kotlinx.serialization and by Java serialization.
 */
package com.cyvofen.android_dependencies.webview.types.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class TabConfig(
    val image: String,
    val title: String,
    val color: String,
    val activeImage: String,
    val activeColor: String,
    val orderIndex: Int,
    val type: TabConfigType,
    val webUrl: String,
    val reviewWebUrl: String?,
    val name: String?,
    val inSafeArea: Boolean?,
    val typeV2: TabConfigType?,
    val checkContentReady: Boolean?,  // 可能为空字段
) : java.io.Serializable
