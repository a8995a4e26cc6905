/*
 * Carries a partial policy update as a kotlinx.serialization data class, with every setting
 * optional.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so callers set only what changes; the SerialName annotations map
 * camelCase properties to snake_case wire keys.
 */
@Serializable
data class CompanionPolicyPatchDto(
    val enabled: Boolean? = null,
    @SerialName("quiet_start") val quietStart: String? = null,
    @SerialName("quiet_end") val quietEnd: String? = null,
    @SerialName("max_per_day") val maxPerDay: Int? = null,
    @SerialName("min_interval_minutes") val minIntervalMinutes: Int? = null,
    @SerialName("min_silence_minutes") val minSilenceMinutes: Int? = null,
    @SerialName("active_days") val activeDays: Int? = null,
    val timezone: String? = null,
)
