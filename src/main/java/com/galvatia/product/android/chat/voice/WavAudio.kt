/*
 * Puts a 44-byte RIFF/WAVE header in front of raw PCM and holds the rate and limits that
 * PcmRecorder uses.
 */
package com.galvatia.product.android.chat.voice

import java.io.ByteArrayOutputStream

/** WAV packaging for 16 kHz mono 16-bit PCM. */
object WavAudio {
    const val SAMPLE_RATE = 16_000
    const val MAX_BYTES = 20 * 1_024 * 1_024
    const val MAX_SECONDS = 300

    fun wrapPcm(pcm: ByteArray): ByteArray {
        // Keeps room for the 44-byte header so the whole file fits in 20 MB.
        require(pcm.size <= MAX_BYTES - 44) { "录音超过 20 MB" }
        return ByteArrayOutputStream(pcm.size + 44).apply {
            write("RIFF".toByteArray(Charsets.US_ASCII))
            // Counts the 36 header bytes after this field plus the data: 32,000 bytes of PCM gives
            // 32,036.
            writeLe32(pcm.size + 36)
            write("WAVEfmt ".toByteArray(Charsets.US_ASCII))
            writeLe32(16)
            writeLe16(1) // PCM
            writeLe16(1) // mono
            writeLe32(SAMPLE_RATE)
            // Byte rate is 16,000 * 2 = 32,000, and block align is 2 bytes per frame.
            writeLe32(SAMPLE_RATE * 2)
            writeLe16(2)
            writeLe16(16)
            write("data".toByteArray(Charsets.US_ASCII))
            writeLe32(pcm.size)
            write(pcm)
        }.toByteArray()
    }

    private fun ByteArrayOutputStream.writeLe16(value: Int) {
        write(value and 0xff); write(value ushr 8 and 0xff)
    }

    private fun ByteArrayOutputStream.writeLe32(value: Int) {
        write(value and 0xff); write(value ushr 8 and 0xff)
        write(value ushr 16 and 0xff); write(value ushr 24 and 0xff)
    }
}
