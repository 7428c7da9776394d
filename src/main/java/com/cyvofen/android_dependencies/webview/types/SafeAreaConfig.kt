/*
 * Records which edges get a safe area, plus an optional bottom color, and can be stored through
 * both kotlinx serialization and Java serialization.
 */
package com.cyvofen.android_dependencies.webview.types

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * 安全区域配置
 *
 * 各个属性含义：
 * top：是否为上边缘添加安全区域。
 * left：是否为左边缘添加安全区域。
 * right：是否为右边缘添加安全区域。
 * bottom：是否为底边边缘添加安全区域。
 * bottomColor：底部颜色，可为空。
 */
@Keep /* 混淆保留类名和成员变量名称 */
@Serializable
data class SafeAreaConfig(
    var top : Boolean = false,
    var left:Boolean = false,
    var right :Boolean = false,
    var bottom: Boolean = false,
    var bottomColor: Int? = null
) : java.io.Serializable {
    /**
     * These presets are single shared instances with var fields, so a field set on one is seen by
     * every caller; use copy() to vary them.
     */
    companion object {
        /**
         * A fixed serialVersionUID lets Java deserialization read stored instances across
         * compatible class changes; changing it makes them unreadable.
         */
        private const val serialVersionUID = -2950646296446102923L

        /**
         * 所有边缘都添加安全区域
         */
        val ALL = SafeAreaConfig(top = true, left = true, right = true, bottom = true)

        /**
         * 顶部不添加安全区域
         */
        val EXCEPT_TOP = SafeAreaConfig(top = false, left = true, right = true, bottom = true)

        /**
         * 所有边缘都不添加安全区域
         */
        val NONE = SafeAreaConfig()

    }
}
