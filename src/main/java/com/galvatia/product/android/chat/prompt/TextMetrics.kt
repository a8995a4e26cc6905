/*
 * Estimates token counts from character classes and trims text to a token budget, alongside
 * half-even rounding and vector helpers; truncateTokens calls countTokens on both the text and the
 * suffix to decide how much to cut.
 */
package com.galvatia.product.android.chat.prompt

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object TextMetrics {
    // Rough estimate: about four ASCII chars per token, about 1.5 other chars per token.
    fun countTokens(text: String): Int {
        if (text.isEmpty()) return 0
        val ascii = text.count { it.code < 128 }
        val nonAscii = text.length - ascii
        // Integer division floors each part, e.g. 10 ASCII and 3 other chars give 2 + 2 = 4; maxOf
        // then keeps any non-empty text at least 1.
        val estimate = ascii / 4 + (nonAscii / 1.5).toInt()
        return maxOf(1, estimate)
    }

    fun truncateTokens(text: String, maxTokens: Int, suffix: String = "..."): String {
        if (text.isEmpty() || maxTokens <= 0) return ""
        val current = countTokens(text)
        if (current <= maxTokens) return text
        val targetTokens = maxOf(1, maxTokens - countTokens(suffix))
        val ratio = targetTokens.toDouble() / maxOf(current, 1)
        // Keeps a length proportional to tokens: 400 ASCII chars (100 tokens), maxTokens 51 and
        // suffix "..." (1 token) give 50/100, so 200 chars.
        val targetChars = maxOf(1, (text.length * ratio).toInt())
        return text.take(targetChars) + suffix
    }

    fun roundHalfEven(value: Double, digits: Int): Double {
        if (value.isNaN() || value.isInfinite()) return value
        // BigDecimal(Double) uses the exact binary value, so half-even only decides exact ties;
        // NaN and infinity return early since BigDecimal rejects them.
        return BigDecimal(value).setScale(digits, RoundingMode.HALF_EVEN).toDouble()
    }

    fun formatFixed(value: Double, digits: Int): String {
        if (value.isNaN() || value.isInfinite()) return value.toString()
        return BigDecimal(value).setScale(digits, RoundingMode.HALF_EVEN).toString()
    }

    fun clamp(value: Double, low: Double, high: Double): Double = max(low, min(high, value))

    fun cosineSimilarity(left: FloatArray, right: FloatArray): Double {
        // Extra trailing entries in the longer array are ignored.
        val size = min(left.size, right.size)
        var dot = 0.0
        var leftNorm = 0.0
        var rightNorm = 0.0
        for (i in 0 until size) {
            val l = left[i].toDouble()
            val r = right[i].toDouble()
            dot += l * r
            leftNorm += l * l
            rightNorm += r * r
        }
        // The small epsilon keeps zero vectors from dividing by zero.
        return dot / (sqrt(leftNorm) * sqrt(rightNorm) + 1e-8)
    }

    fun pow(base: Double, exponent: Int): Double = base.pow(exponent.toDouble())

    fun magnitude(value: Double): Double = kotlin.math.abs(value)
}
