/*
 * Non-null counterpart of AnyJsonSerializer, registered as the contextual serializer for Any in
 * SerializationUtil; it converts through the same JsonElement helpers.
 */
package app.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

object AnySerializer : KSerializer<Any> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("kotlin.Any")

    override fun serialize(encoder: Encoder, value: Any) {
        encoder.encodeSerializableValue(JsonElement.serializer(), AnyJsonSerializer.toJsonElement(value))
    }

    override fun deserialize(decoder: Decoder): Any {
        val element = decoder.decodeSerializableValue(JsonElement.serializer())
        // Only a top-level JSON null is refused, throwing IllegalArgumentException; nulls nested
        // in arrays or objects still come back as null entries.
        return requireNotNull(AnyJsonSerializer.fromJsonElement(element)) {
            "Cannot deserialize null value to non-nullable Any type"
        }
    }
}
