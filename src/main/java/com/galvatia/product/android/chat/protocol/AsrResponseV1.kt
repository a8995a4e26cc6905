/*
 * Decoding target for a reply carrying text alongside provider, model, request id and language
 * fields.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so kotlinx decoding fails if any key is missing.
 */
@Serializable
data class AsrResponseV1(
    @SerialName("protocol_version") val protocolVersion: String,
    val text: String,
    val provider: String,
    val model: String,
    @SerialName("request_id") val requestId: String,
    val language: String,
)
