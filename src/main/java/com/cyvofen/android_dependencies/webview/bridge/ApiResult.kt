/*
 * Defines the uniform JSON result passed across the webview bridge: a success flag, optional error
 * code and message, and a string-keyed data map serialized through AnyMapSerializer. Companion
 * factories build success, argument-error and error results, and deserializeData turns the map
 * into a typed object by going through JSON text.
 */
package com.cyvofen.android_dependencies.webview.bridge

import androidx.annotation.Keep
import app.serialization.AnyMapSerializer
import app.serialization.Logger
import app.serialization.SerializationUtil
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * 统一json返回格式
 */
@Serializable
@Keep
data class ApiResult(val success: Boolean, val errorCode: Int? = -1, val errorMsg: String? = null, @Serializable(with = AnyMapSerializer::class) val data: Map<String, Any?>? = null) {

    /**
     * Returns null when data is null or empty. Any encode or decode failure is logged and also
     * yields null.
     */
    inline fun <reified T> deserializeData(): T? {
        return if (data.isNullOrEmpty()) {
            null
        } else {
            // 先把 data 转成 json 字符串，再解析成目标类型
            val jsonString = try {
                SerializationUtil.json.encodeToString(data)
            } catch (e: Exception) {
                Logger.warn("Tag_SerializationUtil", "toJsonString this: $data err: $e")
                ""
            }
            try {
                SerializationUtil.json.decodeFromString<T?>(jsonString)
            } catch (e: Exception) {
                Logger.warn("Tag_SerializationUtil", "fromJson err: $e")
                null
            }
        }
    }

    companion object {

        /**
         * SUCCESS and ARG_ERROR are built once, so success and argError return the same instance
         * on every access.
         */
        private val SUCCESS = ApiResult(true)

        private val ARG_ERROR = ApiResult(false, errorMsg = "参数错误")

        val argError: ApiResult
            get() = ARG_ERROR

        /**
         * Data is always null here, and the code defaults to -1.
         */
        fun error(code: Int = -1, msg: String? = null): ApiResult = ApiResult(false, code, msg, null)

        val success: ApiResult
            get() = SUCCESS

        /**
         * Keeps errorCode at -1, the same as the constructor default, even though the result is a
         * success.
         */
        fun successWith(dataMap: Map<String, Any?>? = null): ApiResult {
            return ApiResult(true, -1, null, dataMap)
        }
    }
}
