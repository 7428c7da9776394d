/*
 * Holds the shared Json instance and helpers that decode and encode with it. Each helper catches
 * any exception, logs a warning through Logger and returns null or an empty string instead of
 * throwing.
 */
package app.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

object SerializationUtil {
    const val TAG = "Tag_SerializationUtil"
    public val json: Json = Json { configureJson() }

    /**
     * JSON 配置逻辑集中在这里。
     */
    private fun JsonBuilder.configureJson() {
        // Unknown keys are skipped and nulls are left out when writing. Invalid or null input for
        // a non-null field with a default falls back to that default, and default values are still
        // written out.
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        encodeDefaults = true
        serializersModule = SerializersModule {
            // Fields of type Any that are marked contextual are handled by AnySerializer.
            contextual(Any::class, AnySerializer)
        }
    }

    // 解析 JSON 字符串，可自动推断或指定 KSerializer
    inline fun <reified T : Any> fromJson(data: Any?, serializer: KSerializer<T>? = null): T? {
        return try {
            if (data != null) {
                // Any object is accepted, and its toString is parsed as JSON text.
                val jsonText = data.toString()
                if (serializer != null) {
                    return json.decodeFromString(serializer, jsonText)
                } else {
                    return json.decodeFromString<T>(jsonText)
                }
            } else {
                return null
            }
        } catch (e: Exception) {
            Logger.warn(TAG, "fromJson err: ${e}")
            null
        }
    }

    // 序列化为 JSON 字符串，可指定 KSerializer
    inline fun <reified T : Any> toJsonString(value: T, serializer: KSerializer<T>? = null): String {
        return try {
            if (serializer != null) {
                json.encodeToString(serializer, value)
            } else {
                json.encodeToString(value)
            }
        } catch (e: Exception) {
            Logger.warn(TAG, "toJsonString this: " + value + " err: ${e}")
            ""
        }
    }

    // 非 reified 版 fromJson，直接传 KClass
    fun <T : Any> fromJsonClass(value: String?, klass: KClass<T>): T? {
        // Both a missing value and the literal text null give null without parsing.
        if (value == null || value == "null") {
            return null
        }
        try {
            // The serializer is looked up reflectively from the Java class, so this works for
            // types not known at compile time; the cast to T is unchecked.
            val serializer: KSerializer<Any?> = serializer(klass.java) as KSerializer<Any?>
            return json.decodeFromString(serializer, value) as T
        } catch (e: Exception) {
            Logger.warn(TAG, "fromJson with KClass err: " + e)
            return null
        }
    }

    // 以数组形式解析 JSON 字符串为对象列表
    inline fun <reified T : Any> fromJsonList(value: Any?): List<T>? {
        return try {
            if (value != null) {
                val jsonText = value.toString()
                json.decodeFromString<List<T>>(jsonText)
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.warn(TAG, "fromJsonList err: ${e}")
            null
        }
    }

    // 从 Map 中转换出对象
    inline fun <reified T : Any> Map<String, Any?>.fromMap(): T? {
        return try {
            // The map is first written to JSON text and then decoded as T. A failure in either
            // step gives null, since an empty string from toJsonString fails to parse.
            val jsonText = toJsonString(this)
            json.decodeFromString<T>(jsonText)
        } catch (e: Exception) {
            Logger.warn(TAG, "fromMap err: ${e}")
            null
        }
    }
}
