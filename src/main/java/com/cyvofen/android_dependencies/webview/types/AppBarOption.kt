/*
 * Describes how a WebView screen's app bar looks and behaves, as a value that works with both
 * kotlinx and Java serialization, with a default for every field.
 */
package com.cyvofen.android_dependencies.webview.types

import android.graphics.Color
import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Keeps the class from being removed or renamed when code is shrunk.
 */
@Keep
@Serializable
public data class AppBarOption(
    val visible: Boolean = true,
    val color: Int = Color.BLACK,
    val bgColor: Int = Color.TRANSPARENT,
    val staticTitle: String? = null,
    val dynamicTitle: Boolean = false,
    val showIcon: Boolean = true,
    val hideBackWisely: Boolean = false,

    /**
     * 是否显示左侧关闭按钮
     */
    val showLeftCloseAction: Boolean? = null,

    /**
     * 是否显示右侧关闭按钮
     */
    val showRightCloseAction: Boolean? = null
) : java.io.Serializable {
    companion object {
        private const val serialVersionUID = -8142921211140182039L

        /**
         * Preset that hides the bar and sets both close actions to false rather than leaving them
         * null.
         */
        val GONE: AppBarOption = AppBarOption(
            visible = false,
            showLeftCloseAction = false,
            showRightCloseAction = false
        )
    }
}
