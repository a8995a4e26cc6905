/*
 * Turns server timestamp text into an Instant, falling through parsers so that only the final
 * parser's failure is thrown.
 */
package com.galvatia.product.android.session

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Parses a server timestamp. Tries an ISO instant first, then an offset date-time, and finally a
 * local date-time taken as UTC.
 */
internal fun parseServerInstant(raw: String): Instant {
    // Trimmed first, because none of the parsers accept surrounding whitespace.
    val s = raw.trim()
    return runCatching { Instant.parse(s) }
        .recoverCatching { OffsetDateTime.parse(s).toInstant() }
        .getOrElse { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }
}
