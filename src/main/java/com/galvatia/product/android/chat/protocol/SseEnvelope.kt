/*
 * Serializable envelope for one server-sent event: its event name, sequence number, run id,
 * protocol version and raw JSON payload.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * JSON keys are snake_case through SerialName; protocolVersion falls back to its default when the
 * key is absent, and payload stays untyped JSON.
 */
@Serializable
data class SseEnvelope(
    val event: String,
    @SerialName("event_seq") val eventSeq: Int,
    @SerialName("run_id") val runId: String,
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    val payload: JsonElement,
)
