/*
 * Serializes a string-keyed map whose values can be any JSON-shaped value, handing all the work to
 * a MapSerializer that uses AnyJsonSerializer for the values.
 */
package app.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AnyMapSerializer : KSerializer<Map<String, Any?>> {
    private val mapSerializer = MapSerializer(String.serializer(), AnyJsonSerializer)
    /**
     * Reusing the map descriptor lets the format treat this as an ordinary map.
     */
    override val descriptor: SerialDescriptor = mapSerializer.descriptor

    override fun serialize(encoder: Encoder, value: Map<String, Any?>) =
        mapSerializer.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Map<String, Any?> =
        mapSerializer.deserialize(decoder)
}
