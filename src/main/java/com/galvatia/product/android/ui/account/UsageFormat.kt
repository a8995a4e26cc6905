/*
 * Turns account usage numbers into short Chinese display strings: token counts in 万 or 亿,
 * durations in two units at most, a reset notice, a progress fraction and a local timestamp.
 */
package com.galvatia.product.android.ui.account

import com.galvatia.product.android.account.UsageToday
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Compact token count: `2345` → "2345", `120000` → "12万", `180000000` → "1.8亿". */
fun formatTokenAmount(value: Long): String {
    // Negative counts are clamped, so they print as "0".
    val v = value.coerceAtLeast(0L)
    return when {
        v < 10_000L -> v.toString()
        // 120000 / 10000.0 is 12.0, which formats as "12.0" and is trimmed to "12", giving "12万".
        v < 100_000_000L -> "${decimal(v / 10_000.0)}万"
        else -> "${decimal(v / 100_000_000.0)}亿"
    }
}

/**
 * Locale.CHINA keeps a dot as the decimal mark, so ".0" can be stripped reliably.
 */
private fun decimal(scaled: Double): String =
    String.format(Locale.CHINA, "%.1f", scaled).removeSuffix(".0")

/** Minute/hour/day, two units at most. */
fun formatDuration(seconds: Long): String {
    // Zero or negative time still reads as one minute, as does anything under 60 seconds.
    if (seconds <= 0L) return "1 分"
    val days = seconds / 86_400
    val hours = (seconds % 86_400) / 3_600
    val minutes = (seconds % 3_600) / 60
    return when {
        // Minutes are dropped once days are shown, so 90061 s gives "1 天 1 小时".
        days > 0L && hours > 0L -> "$days 天 $hours 小时"
        days > 0L -> "$days 天"
        hours > 0L && minutes > 0L -> "$hours 小时 $minutes 分"
        hours > 0L -> "$hours 小时"
        minutes > 0L -> "$minutes 分"
        else -> "1 分"
    }
}

fun formatReset(usage: UsageToday): String {
    val text = formatDuration(usage.resetInSeconds)
    // An exhausted quota (remaining exactly 0) gets the "used up" wording; any other value gets
    // the plain reset hint.
    return if (usage.remaining == 0L) "今天的额度已用完，${text}后恢复。" else "约 ${text}后重置。"
}

/**
 * A limit of zero or less yields 0, which avoids dividing by zero; overuse is capped at 1.
 */
fun usageFraction(usage: UsageToday): Float =
    if (usage.limit <= 0L) 0f else (usage.used.toDouble() / usage.limit.toDouble()).coerceIn(0.0, 1.0).toFloat()

private val timestampFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

/**
 * A null instant or a formatting failure both show "—".
 */
fun formatTimestamp(instant: Instant?): String =
    instant?.let { runCatching { timestampFormatter.format(it) }.getOrDefault("—") } ?: "—"
