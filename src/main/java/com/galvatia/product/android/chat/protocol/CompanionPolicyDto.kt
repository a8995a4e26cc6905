/*
 * Serializable policy record that maps snake_case JSON keys onto camelCase properties; every field
 * except protocol_version is required, so decoding fails when one is missing.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quiet times and timezone stay raw strings and limits stay plain ints, with no parsing or range
 * checks.
 */
@Serializable
data class CompanionPolicyDto(
    @SerialName("protocol_version")
    val protocolVersion: String = "d7.v1",
    val enabled: Boolean,
    @SerialName("quiet_start")
    val quietStart: String,
    @SerialName("quiet_end")
    val quietEnd: String,
    @SerialName("max_per_day")
    val maxPerDay: Int,
    @SerialName("min_interval_minutes")
    val minIntervalMinutes: Int,
    @SerialName("min_silence_minutes")
    val minSilenceMinutes: Int,
    @SerialName("active_days")
    val activeDays: Int,
    val timezone: String,
)
