/*
 * Gives the level meter a 0..1 loudness figure for a chunk of PCM.
 */
@file:JvmName("PcmRecorderKt")

package com.galvatia.product.android.chat.voice

/** Peak absolute value of the 16-bit little-endian samples in the first [count] bytes, scaled to 0..1. */
fun pcmAmplitude(bytes: ByteArray, count: Int): Float {
    var peak = 0
    // Ending at count - 1 skips a trailing odd byte.
    for (index in 0 until count - 1 step 2) {
        val value = ((bytes[index].toInt() and 0xff) or (bytes[index + 1].toInt() shl 8)).toShort().toInt()
        peak = maxOf(peak, kotlin.math.abs(value))
    }
    return peak / 32768f
}
