/*
 * Init failures are thrown as an Exception whose message embeds code and value; for example,
 * ofTimeout yields "timeout" with 1.
 */
package com.cyvofen.android_dependencies.webview.apis.audioplayer

import androidx.annotation.Keep

@Keep
data class InitRoarerErrorDetail(
    val code: String,
    val value: Int
) : Exception("code: $code value: $value") {

    companion object {
        private const val serialVersionUID = 4197042967441881587L

        fun ofLoadError() = InitRoarerErrorDetail("loadError", 3)

        fun ofUnknown() = InitRoarerErrorDetail("unknown", 0)

        fun ofTimeout() = InitRoarerErrorDetail("timeout", 1)
    }

    /**
     * Checks only the number, so any instance with value 1 counts as a timeout, whatever its code.
     */
    fun isTimeout() = value == 1

}
