/*
 * Bridges arbitrary Kotlin values and JSON by turning them into a JsonElement tree, which the
 * JsonElement serializer then writes or reads. toJsonElement and fromJsonElement recurse through
 * lists and maps, and AnySerializer and AnyMapSerializer reuse them.
 */
package app.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object AnyJsonSerializer : KSerializer<Any?> {

    /**
     * The descriptor declares no elements, because the real shape comes from the JsonElement
     * written in its place.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("kotlin.Any?")

    override fun serialize(encoder: Encoder, value: Any?) {
        encoder.encodeSerializableValue(JsonElement.serializer(), toJsonElement(value))
    }

    override fun deserialize(decoder: Decoder): Any? {
        return fromJsonElement(decoder.decodeSerializableValue(JsonElement.serializer()))
    }

    /**
     * Lists and maps recurse into their items. Map keys become their toString, so mapOf(1 to "a")
     * gives {"1":"a"}, and keys with the same text keep only the last value. Any other type, sets
     * and arrays included, is written as its toString in a JSON string.
     */
    fun toJsonElement(value: Any?): JsonElement {
        return when (value) {
            null -> JsonNull
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is List<*> -> JsonArray(value.map { item -> toJsonElement(item) })
            is Map<*, *> -> JsonObject(
                value.mapKeys { it.key.toString() }
                    .mapValues { (_, mapValue) -> toJsonElement(mapValue) }
            )
            else -> JsonPrimitive(value.toString())
        }
    }

    fun fromJsonElement(element: JsonElement): Any? {
        return when (element) {
            is JsonNull -> null
            is JsonPrimitive -> when {
                // Quoted strings are checked first, so a quoted "true" or "5" stays a String. An
                // unquoted 5 becomes Long 5, so an Int written out comes back as a Long. An
                // unquoted 5.5 fails the long check and becomes a Double.
                element.isString -> element.content
                element.booleanOrNull != null -> element.boolean
                element.longOrNull != null -> element.long
                element.doubleOrNull != null -> element.double
                else -> element.content
            }
            is JsonArray -> element.map { fromJsonElement(it) }
            is JsonObject -> element.mapValues { fromJsonElement(it.value) }
        }
    }
}
