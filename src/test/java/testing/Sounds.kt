/*
 * Synthesizes a 440 Hz sine at amplitude 8000 and puts the 44-byte RIFF header in front, all
 * little-endian. With the defaults, 8000 × 300 / 1000 = 2400 samples give 4800 data bytes, a RIFF
 * size of 36 + 4800 = 4836 and a file of 4844 bytes.
 */
package testing

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** A short tone as a 16-bit mono PCM WAV file. */
object Sounds {
    fun wav(millis: Int = 300, sampleRate: Int = 8000): ByteArray {
        val samples = sampleRate * millis / 1000
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) pcm.putShort((sin(2 * PI * 440 * i / sampleRate) * 8000).toInt().toShort())
        // The fmt fields in order are chunk size 16, format 1 for PCM, 1 channel, the sample rate,
        // the byte rate (rate × 2), block align 2 and 16 bits per sample.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        return ByteArrayOutputStream().apply { write(header.array()); write(pcm.array()) }.toByteArray()
    }
}
