/*
 * Holds a text-to-speech reply: audio as base64 text, plus its duration and format.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is required, so decoding fails if any key is absent.
 */
@Serializable
data class TtsResponseV1(
    @SerialName("protocol_version") val protocolVersion: String,
    @SerialName("audio_base64") val audioBase64: String,
    @SerialName("duration_ms") val durationMs: Int,
    @SerialName("audio_format") val audioFormat: String,
    val model: String,
)
