package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for resolving product knowledge.
 */
@Serializable
data class ProductKnowledgeResolutionRequestV1(
    @SerialName("protocol_version") val protocolVersion: String = "d7.v1",
    @SerialName("user_message") val userMessage: String,
    @SerialName("refined_query") val refinedQuery: String,
    @SerialName("recent_history") val recentHistory: List<SnapshotMessage> = emptyList(),
    val sources: List<KnowledgeSource> = emptyList(),
)
