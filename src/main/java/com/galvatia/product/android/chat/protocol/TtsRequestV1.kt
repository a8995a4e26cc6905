/*
 * Serializable text-to-speech request pairing text with a voice identifier under a default
 * protocol version.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TtsRequestV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    val text: String,
    @SerialName("voice_id") val voiceId: String,
)
