/*
 * Serializable payload whose kind defaults to proactive; silence minutes and local time use
 * snake_case JSON keys.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Stimulus(
    val kind: String = "proactive",
    @SerialName("silence_minutes") val silenceMinutes: Int,
    @SerialName("local_time") val localTime: String,
)
