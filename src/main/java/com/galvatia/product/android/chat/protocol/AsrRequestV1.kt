/*
 * Request body pairing base64 audio with a string-to-integer vocabulary map, serialized through
 * kotlinx with snake_case keys.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only audioBase64 must be supplied; version and vocabulary fall back to defaults.
 */
@Serializable
data class AsrRequestV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    @SerialName("audio_base64") val audioBase64: String,
    val vocabulary: Map<String, Int> = emptyMap(),
)
