/*
 * Describes the state.delta payload and maps its snake_case JSON keys to properties; delta_id,
 * both revisions, relationship and emotion are required.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * protocolVersion, memory and warnings take their defaults when the keys are absent.
 */
@Serializable
data class StateDeltaV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    @SerialName("delta_id") val deltaId: String,
    @SerialName("base_revision") val baseRevision: Long,
    @SerialName("target_revision") val targetRevision: Long,
    val memory: MemoryDelta = MemoryDelta(),
    val relationship: JsonObject,
    val emotion: JsonObject,
    val warnings: List<String>? = null,
)
