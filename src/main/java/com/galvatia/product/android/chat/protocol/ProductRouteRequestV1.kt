/*
 * Request payload holding a character name, a user message, recent history and an optional
 * previous plan, with snake_case serialized names given by SerialName.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers may omit protocolVersion and previousPlan; kotlinx.serialization writes these defaulted
 * fields only when the format's encodeDefaults setting is enabled.
 */
@Serializable
data class ProductRouteRequestV1(
    @SerialName("protocol_version")
    val protocolVersion: String = "d7.v1",
    @SerialName("character_name")
    val characterName: String,
    @SerialName("user_message")
    val userMessage: String,

    @SerialName("recent_history")
    val recentHistory: List<SnapshotMessage>,

    @SerialName("previous_plan")
    val previousPlan: PreviousPlan? = null,
)
