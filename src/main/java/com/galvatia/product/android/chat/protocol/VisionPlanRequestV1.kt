/*
 * Serializable request carrying a character name, the user's message and recent history under
 * snake_case keys.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VisionPlanRequestV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    @SerialName("character_name") val characterName: String,
    @SerialName("user_message") val userMessage: String,
    @SerialName("recent_history") val recentHistory: List<SnapshotMessage>,
)
