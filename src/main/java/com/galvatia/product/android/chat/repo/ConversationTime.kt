/*
 * Parses stored conversation timestamps into instants and turns them into clock, day and combined
 * labels, plus a check for whether a divider belongs between two adjacent messages. Every helper
 * goes through conversationInstant, so an unparseable string gives empty text, null or false
 * instead of an exception.
 */
package com.galvatia.product.android.chat.repo

import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun conversationInstant(value: String, zone: ZoneId = ZoneId.systemDefault()): Instant? =
    try {
        // parseBest tries the offset form first. A value without an offset is taken as wall time
        // in zone, so 09:30 in a UTC+8 zone becomes 01:30Z.
        when (val parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(
            value,
            OffsetDateTime::from,
            LocalDateTime::from,
        )) {
            is OffsetDateTime -> parsed.toInstant()
            is LocalDateTime -> parsed.atZone(zone).toInstant()
            else -> null
        }
    } catch (e: DateTimeException) {
        null
    }

fun messageClock(value: String, zone: ZoneId = ZoneId.systemDefault()): String =
    conversationInstant(value, zone)
        ?.let { DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()).withZone(zone).format(it) }
        .orEmpty()

fun messageDayLabel(
    value: String,
    today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String? {
    // Null here lets callers drop the day header when the value cannot be parsed.
    val date = conversationInstant(value, zone)?.atZone(zone)?.toLocalDate() ?: return null
    return when (date) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.getDefault()).format(date)
    }
}

fun messageDayKey(
    value: String,
    zone: ZoneId = ZoneId.systemDefault(),
): LocalDate? = conversationInstant(value, zone)?.atZone(zone)?.toLocalDate()

fun messageTimeLabel(
    value: String,
    today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String? {
    val instant = conversationInstant(value, zone) ?: return null
    val date = instant.atZone(zone).toLocalDate()
    val time = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()).withZone(zone).format(instant)
    val dayLabel = when {
        date == today -> "今天"
        date == today.minusDays(1) -> "昨天"
        // Dates from two to six days back get a weekday name. dayOfWeek runs from 1 (Monday) to 7,
        // so subtracting one indexes the seven-character string.
        date.isAfter(today.minusDays(7)) -> "星期" + "一二三四五六日"[date.dayOfWeek.value - 1]
        date.year == today.year ->
            DateTimeFormatter.ofPattern("M月d日", Locale.getDefault()).format(date)
        else -> DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.getDefault()).format(date)
    }
    return "$dayLabel $time"
}

fun shouldShowTimeDivider(
    previous: String?,
    current: String?,
    zone: ZoneId = ZoneId.systemDefault(),
    thresholdMinutes: Long = 10,
): Boolean {
    // A missing or unparseable current timestamp never shows a divider, while a missing previous
    // one always does.
    val right = current?.let { conversationInstant(it, zone) } ?: return false
    val left = previous?.let { conversationInstant(it, zone) } ?: return true
    if (left.atZone(zone).toLocalDate() != right.atZone(zone).toLocalDate()) return true
    // On the same day, a divider appears only once the gap reaches the threshold. For example,
    // 10:00 then 10:09 truncates to 9 minutes, so no divider.
    return Duration.between(left, right).toMinutes() >= thresholdMinutes
}
